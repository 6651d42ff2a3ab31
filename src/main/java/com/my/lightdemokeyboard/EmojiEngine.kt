/*
 * Builds the emoji panel's views and keeps a most-recent-first list of picked emoji. initialize
 * fills emoji_grid with one TextView per built-in emoji and draws the recent row. Each view's
 * click runs selectEmoji, which signals the key press, types the emoji through the callback,
 * reorders recent and rebuilds emoji_recent_grid from that list.
 */
package com.my.lightdemokeyboard

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView

/**
 * Fills emoji_grid from a built-in list. No engine takes touches while the emoji panel is shown,
 * so each emoji view handles its own tap: it types the emoji and puts it first in
 * emoji_recent_grid, which keeps one row without repeats.
 */
class EmojiEngine(
    private val context: Context,
    private val keyboardRoot: ViewGroup,
    private val onEmojiSelected: (String) -> Unit,
    private val onKeyPress: () -> Unit
) {
    private val emojis = listOf(
        "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "🙃", "😉", "😌",
        "😍", "🥰", "😘", "😋", "😜", "🤪", "😎", "🤩", "🥳", "😏", "😒", "😔", "😕", "🥺",
        "😢", "😭", "😤", "😡", "😳", "😱", "🤔", "🤗", "😴", "👍", "👎", "👏", "🙌", "🙏",
        "💪", "👋", "👌", "❤️", "💔", "🔥", "✨", "🎉", "💯", "⭐"
    )

    private val recentGrid = keyboardRoot.findViewById<GridLayout>(R.id.emoji_recent_grid)
    /**
     * Newest first. An emoji picked again is removed before it goes back in at index 0, so it
     * never appears twice.
     */
    private val recent = mutableListOf<String>()

    fun initialize() {
        val grid = keyboardRoot.findViewById<ViewGroup>(R.id.emoji_grid)
        // Clearing first keeps a second initialize call from doubling the grid.
        grid.removeAllViews()
        emojis.forEach { grid.addView(createEmojiView(it)) }
        showRecent()
    }

    private fun createEmojiView(emoji: String): TextView {
        return TextView(context).apply {
            text = emoji
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(6, 6, 6, 6)
            setOnClickListener { selectEmoji(emoji) }
        }
    }

    private fun selectEmoji(emoji: String) {
        onKeyPress()
        onEmojiSelected(emoji)
        recent.remove(emoji)
        // The trim below drops the oldest, last entry. For example, with a columnCount of 8, a
        // ninth distinct pick removes index 8.
        recent.add(0, emoji)
        // One row at most
        if (recent.size > recentGrid.columnCount) recent.removeAt(recent.lastIndex)
        showRecent()
    }

    private fun showRecent() {
        recentGrid.removeAllViews()
        // The old views were removed, so new ones are made each time. They get the same click
        // handler, so tapping a recent emoji selects it again.
        recent.forEach { recentGrid.addView(createEmojiView(it)) }
    }
}
