/*
 * Runs the input view end to end through KeyboardHarness. Each test sets preferences, opens an
 * editor of a given type, taps or holds labelled keys, then checks the EditText's text, the
 * visible rows and the system services. Many tests turn auto_caps off first so typed letters stay
 * lowercase.
 */
package com.my.lightdemokeyboard

import android.content.ClipboardManager
import android.content.Context
import android.media.SoundPool
import android.os.Vibrator
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest : KeyboardHarness() {

    /**
     * Reads the resource that the shift key's top compound drawable was built from, which tells
     * the shift states apart.
     */
    private fun shiftIcon() = shadowOf(view<TextView>(R.id.shiftKey).compoundDrawables[1]).createdFromResId

    @Test
    fun lettersWithOneShotShiftAndCapsLock() {
        open()
        assertEquals(R.drawable.ic_shift, shiftIcon())
        tap("h", "i")
        // After the auto-capitalised first letter, the icon changes to ic_shift_clear.
        assertEquals(R.drawable.ic_shift_clear, shiftIcon())
        // Two shift presses lock capitals for a and b. One more press turns the lock off, so c is
        // lowercase.
        tap("SHIFT", "SHIFT", "a", "b")
        assertEquals(R.drawable.ic_shift, shiftIcon())
        tap("SHIFT", "c")
        // A key released off the keyboard types nothing, so d is not in the text.
        slideOff("d")
        assertEquals("HiABc", text)
    }

    @Test
    fun autoCapitaliseOffStartsLowercase() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        tap("h", "i")
        assertEquals("hi", text)
    }

    @Test
    fun spaceCommaPeriodAndBackspace() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        // ␣ is space and ⌫ is backspace. The last ⌫ removes c.
        tap("a", ",", "␣", "b", ".", "c", "⌫")
        assertEquals("a, b.", text)
        // With a selection, backspace deletes the selected ", " rather than one character.
        editText.setSelection(1, 3)
        tap("⌫")
        assertEquals("ab.", text)
        tap("c", "d", "e")
        // Held, it repeats from 400 ms on, every 80 ms
        hold("⌫", 500)
        // "ab.cde" has six characters, so at least two must be gone after half a second.
        assertTrue(text, text.length <= "ab.c".length)
    }

    @Test
    fun enterPerformsSearchAndLabelsFollowTheField() {
        open(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        editText.setOnEditorActionListener { _, id, _ -> action = id; true }
        // The main and dialer enter keys both show the field's action.
        assertEquals("🔍", view<TextView>(R.id.enterKeyMain).text)
        assertEquals("🔍", view<TextView>(R.id.enterKeyDialer).text)
        tap("🔍")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        // An editor action types nothing into the field.
        assertEquals("", text)
    }

    @Test
    fun enterInsertsNewlineInMultiLineField() {
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        assertEquals("⏎", view<TextView>(R.id.enterKeyMain).text)
        assertEquals("Go", view<TextView>(R.id.enterKeyDialer).text)
        tap("a", "⏎", "b")
        // Auto-caps is on by default and capitalises a. After the newline, b stays lowercase.
        assertEquals("A\nb", text)
    }

    @Test
    fun goFiresEvenInMultiLineField() {
        // An explicit IME action wins over the multi-line newline.
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_GO)
        var action = -1
        editText.setOnEditorActionListener { _, id, _ -> action = id; true }
        tap("⏎")
        assertEquals(EditorInfo.IME_ACTION_GO, action)
        assertEquals("", text)
    }

    @Test
    fun slidingOffBackspaceStopsTheRepeat() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        tap("a", "b")
        touch(key("⌫"), MotionEvent.ACTION_DOWN)
        // Moving onto m stops the backspace repeat.
        touch(key("m"), MotionEvent.ACTION_MOVE)
        // m's long press takes the release, so the text stays as it was
        idle(1000)
        touch(key("m"), MotionEvent.ACTION_UP)
        assertEquals("ab", text)
    }

    @Test
    fun longPressEditsAndCommitsHints() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        tap("h", "i")
        hold("a", 600) // select all
        hold("c", 600) // copy
        hold("x", 600) // cut
        assertEquals("", text)
        hold("v", 600) // paste
        hold("q", 600) // the hint beside q
        // Paste brought back "hi", and the hold on q added 1.
        assertEquals("hi1", text)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Cut left the removed text on the system clipboard.
        assertEquals("hi", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun symbolPagesSwitchAndType() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        // 123 opens a symbol page. The $ that slides off is not typed, but the page stays.
        tap("123", "@")
        slideOff("$")
        assertEquals(View.VISIBLE, view<View>(R.id.row_symbols_1).visibility)
        // The key labelled =\< switches symbol pages, and # is typed on the page it opens.
        tap("=\\<", "#")
        slideOff("%")
        assertEquals(View.VISIBLE, view<View>(R.id.row_1).visibility)
        // ABC returns to the letter rows.
        tap("=\\<", "1", "ABC", "a")
        assertEquals(View.VISIBLE, view<View>(R.id.row_qwerty).visibility)
        assertEquals("@#1a", text)
    }

    @Test
    fun numericPadOpensAndReturns() {
        prefs.edit().putBoolean("auto_caps", false).commit()
        open()
        view<View>(R.id.numeric_1).performClick()
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.num_row_1).visibility)
        tap("7", "+", "8")
        slideOff("9")
        tap("ABC", "a")
        assertEquals("7+8a", text)
    }

    @Test
    fun dialerOpensForPhoneFields() {
        // A phone input type shows the dialer instead of the main keyboard.
        open(InputType.TYPE_CLASS_PHONE)
        var action = -1
        editText.setOnEditorActionListener { _, id, _ -> action = id; true }
        assertEquals(View.VISIBLE, view<View>(R.id.dialer_keyboard).visibility)
        assertEquals(View.GONE, view<View>(R.id.main_keyboard_container).visibility)
        slideOff("7")
        // ⌫ removes 6, and Go sends an editor action instead of text.
        tap("1", "-", "2", "␣", "3", ",", "4", ".", "5", "6", "⌫", "Go")
        assertEquals("1-2 3,4.5", text)
        assertTrue(action != -1)
    }

    @Test
    fun previewShowsPressedKeyUnlessSwitchedOff() {
        open()
        val preview = view<TextView>(R.id.key_preview_layout)
        // Shift is on at the start of the field, so the preview shows Q.
        touch(key("q"), MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals("Q", preview.text)
        touch(key("q"), MotionEvent.ACTION_UP)
        assertEquals(View.GONE, preview.visibility)

        // The setting takes effect after open, so it is read at each press.
        prefs.edit().putBoolean("key_popup", false).commit()
        touch(key("w"), MotionEvent.ACTION_DOWN)
        assertEquals(View.GONE, preview.visibility)
    }

    @Test
    fun keyPressClicksAndVibratesUnlessSwitchedOff() {
        open()
        val vibrator = shadowOf(service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // soundPool is private, so it is reached by reflection to get its shadow.
        val pool = service.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(service)
        val sound = shadowOf(pool as SoundPool)
        prefs.edit().putBoolean("key_vibration", false).putBoolean("key_sound", false).commit()
        tap("a")
        assertEquals(0L, vibrator.milliseconds)
        assertFalse(sound.wasResourcePlayed(R.raw.key_click))

        // Cleared preferences fall back to on for both, giving a 20 ms vibration and the click
        // sound.
        prefs.edit().clear().commit()
        tap("b")
        assertEquals(20L, vibrator.milliseconds)
        assertTrue(sound.wasResourcePlayed(R.raw.key_click))
    }

    @Test
    fun menuButtonOpensSettings() {
        open()
        view<View>(R.id.menuButton).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity())
    }

    @Test
    fun emojiPanelTypesAndRemembersRecentEmoji() {
        open()
        val emojiButton = view<View>(R.id.emojiButton)
        emojiButton.performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.emoji_panel).visibility)
        val grid = view<ViewGroup>(R.id.emoji_grid)
        val first = (grid.getChildAt(0) as TextView).text.toString()
        val second = (grid.getChildAt(1) as TextView).text.toString()
        // The emoji views are clicked directly.
        grid.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        assertEquals(first + second, text)
        // The recent row lists the newest pick first.
        assertEquals(listOf(second, first), texts(R.id.emoji_recent_grid))

        // A second press closes the panel and brings back the letter rows.
        emojiButton.performClick()
        assertEquals(View.GONE, view<View>(R.id.emoji_panel).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.row_qwerty).visibility)
    }
}
