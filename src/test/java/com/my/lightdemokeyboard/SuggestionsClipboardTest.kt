/*
 * Tests the suggestion bar and the clipboard panel through KeyboardHarness. Calling open again
 * builds a fresh service, so anything seen after it must have been stored. Suggestions are read
 * from three fixed slots, and clipboard items from the children of clipboardItems.
 */
package com.my.lightdemokeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuggestionsClipboardTest : KeyboardHarness() {

    private fun suggestions() = listOf(R.id.suggestion1, R.id.suggestion2, R.id.suggestion3)
        .map { view<TextView>(it).text.toString() }

    private fun clipboardItems() = texts(R.id.clipboardItems)

    @Test
    fun suggestionsReplaceTheWordAndLearnNewWords() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        tap("t")
        assertEquals(View.VISIBLE, view<View>(R.id.suggestion_container).visibility)
        // All three slots are filled from the dictionary for the prefix t.
        assertEquals(listOf("the", "to", "thanks"), suggestions())
        tap("h")
        // th is not a known word, so the first slot offers it with "+ ".
        assertEquals(listOf("+ th", "the", "thanks"), suggestions())
        // Choosing the suggestion replaces the typed th and adds a space.
        view<View>(R.id.suggestion2).performClick()
        assertEquals("the ", text)

        tap("z", "q")
        // Picking the "+" slot keeps zq as typed, adds a space and learns the word.
        view<View>(R.id.suggestion1).performClick()
        assertEquals("the zq ", text)

        // The switch toggles between the suggestions and the utility icons.
        view<View>(R.id.suggestionSwitch).performClick()
        assertEquals(View.GONE, view<View>(R.id.suggestion_container).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.utility_icons_container).visibility)
        view<View>(R.id.suggestionSwitch).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.suggestion_container).visibility)

        // A new service still suggests zq first, so the learned word was stored.
        open()
        tap("z")
        assertEquals("zq", suggestions()[0])
    }

    @Test
    fun clipboardPanelAddsPastesDeletesAndKeepsItems() {
        open()
        val clipboardButton = view<View>(R.id.clipboardButton)
        clipboardButton.performClick()
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.clipboardScroll).visibility)
        val editor = view<EditText>(R.id.clipboardEditText)
        // The empty entry adds nothing, so only second and first are listed, newest first.
        for (entry in listOf("first", "", "second")) {
            tap("+ Add")
            assertEquals(View.VISIBLE, editor.visibility)
            editor.setText(entry)
            tap("Save")
        }
        tap("+ Add")
        editor.setText("dropped")
        // Save released off the keyboard doesn't save. Cancel then clears the editor and hides it.
        slideOff("Save")
        tap("Cancel")
        assertEquals("", editor.text.toString())
        assertEquals(View.GONE, editor.visibility)
        tap("+ Add", "Cancel")
        assertEquals(listOf("second", "first"), clipboardItems())

        // Tapping an item types it.
        tap("first")
        assertEquals("first", text)
        val items = view<ViewGroup>(R.id.clipboardItems)
        // Newest is first, so index 0 is second, and a long press deletes it.
        items.getChildAt(0).performLongClick()
        assertEquals(listOf("first"), clipboardItems())
        tap("+ Add")
        editor.setText("third")
        tap("Save")

        clipboardButton.performClick()
        assertEquals(View.GONE, view<View>(R.id.clipboardScroll).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.row_qwerty).visibility)

        // Items persist into a new service, with third as the newest.
        open()
        assertEquals(listOf("third", "first"), clipboardItems())
    }

    @Test
    fun copiedTextChipShowsAndPastesTheLatestCopy() {
        open()
        val chip = view<TextView>(R.id.copiedTextChip)
        assertEquals(View.GONE, chip.visibility)
        val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 25 characters. The chip shows the first 20 followed by an ellipsis.
        val copied = "abcdefghijklmnopqrstuvwxy"
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", copied))
        idle()
        assertEquals(View.VISIBLE, chip.visibility)
        // While the chip is shown, utility_space is hidden.
        assertEquals(View.GONE, view<View>(R.id.utility_space).visibility)
        assertEquals("📋 abcdefghijklmnopqrst…", chip.text.toString())
        // The chip pastes the full copied text, not the shortened label.
        chip.performClick()
        assertEquals(copied, text)

        clipboard.setPrimaryClip(ClipData.newPlainText("copied", copied.take(20)))
        idle()
        // Exactly 20 characters are shown without an ellipsis.
        assertEquals("📋 abcdefghijklmnopqrst", chip.text.toString())

        // An empty clip hides the chip.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", ""))
        idle()
        assertEquals(View.GONE, chip.visibility)
    }
}
