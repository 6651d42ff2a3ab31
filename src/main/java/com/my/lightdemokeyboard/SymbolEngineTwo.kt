/*
 * Drives a symbol keyboard by matching raw screen touches against a cached list of visible,
 * labelled TextView keys found by walking keyboardRoot. handleTouch turns DOWN into a press, MOVE
 * into sliding from key to key, and UP or CANCEL into a commit or a visual reset. All three paths
 * share pressedKey, the key currently drawn as pressed. Keys are collected only in init,
 * refreshKeys and setEnabled(true), so the list must be rebuilt after the layout changes.
 */
package com.my.lightdemokeyboard

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SymbolEngineTwo(
    private val keyboardRoot: ViewGroup,
    private val onKeyInput: (String) -> Unit,
    private val onKeyPress: () -> Unit,
    private val onShowPreview: (TextView) -> Unit,
    private val onHidePreview: () -> Unit
) {

    /**
     * Keys are stored in tree-walk order, and findKey returns the first match, so where keys
     * overlap the one found earlier wins.
     */
    private val keys = mutableListOf<TextView>()
    /**
     * Only this key is committed on ACTION_UP, and each slide onto a new key replaces it.
     */
    private var pressedKey: TextView? = null
    private var enabled = true

    init {
        collectKeys(keyboardRoot)
        Log.d("SymbolEngineTwo", "Keys detected: ${keys.map { it.text }}")
    }

// --------------------------------------------------
// VISIBILITY SWITCH
// --------------------------------------------------

    fun setEnabled(value: Boolean) {

        enabled = value

        // cleanup وقت الإخفاء
        pressedKey?.let { resetKeyVisual(it) }
        pressedKey = null

        // While disabled the list stays empty, and findKey also returns null. Re-enabling walks
        // the tree again so that layout changes made while hidden are picked up.
        if (!enabled) {
            keys.clear()
        } else {
            keys.clear()
            collectKeys(keyboardRoot)
        }
    }

// --------------------------------------------------
// REFRESH KEYS AFTER LAYOUT SWITCH
// --------------------------------------------------

    fun refreshKeys() {

        // A refresh while disabled does nothing. The keys are rebuilt only by setEnabled(true).
        if (!enabled) return
        keys.clear()
        pressedKey = null
        collectKeys(keyboardRoot)

        Log.d("SymbolEngineTwo", "Keys refreshed: ${keys.map { it.text }}")
    }

// --------------------------------------------------
// COLLECT ALL KEYS
// --------------------------------------------------

    private fun collectKeys(view: View) {

        // Views that are invisible or gone are skipped together with their whole subtree, so
        // inactive layouts contribute no keys.
        if (view.visibility != View.VISIBLE) return
        when (view) {

            is TextView -> {

                val text = view.text.toString()

                // Both branches add the view, so in effect every TextView with non-empty text
                // becomes a key and empty-label TextViews are ignored.
                if (
                    text == "⌫" ||
                    text == "⏎" ||
                    text == "␣" ||
                    text == "," ||
                    text == "." ||
                    text == "=\\<" ||
                    text == "ABC" ||
                    text == "123" ||
                    text == "🔍"
                ) {

                    keys.add(view)

                } else if (text.isNotEmpty()) {

                    keys.add(view)
                }
            }

            is ViewGroup -> {

                if (view.visibility != View.VISIBLE) return

                for (i in 0 until view.childCount) {
                    collectKeys(view.getChildAt(i))
                }
            }
        }
    }

// --------------------------------------------------
// MAIN TOUCH ENGINE
// --------------------------------------------------

    fun handleTouch(event: MotionEvent): Boolean {

        if (!enabled) return false
        Log.d("SymbolEngineTwo", "EVENT: ${event.actionMasked}")

        // Raw coordinates are screen-absolute, the same space as getLocationOnScreen in findKey,
        // so hit-testing works whichever view received the event.
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()

        val hitKey = findKey(x, y)

        when (event.actionMasked) {

// --------------------------------------------------
// DOWN
// --------------------------------------------------

            MotionEvent.ACTION_DOWN -> {

                if (hitKey != null) {

                    pressKey(hitKey)

                    // ✅ إظهار البريفيو مباشرة مع الضغط
                    onShowPreview(hitKey)
                    return true
                }

                // A DOWN outside every key returns false, so the caller can treat the touch as
                // unhandled.
                return false
            }

// --------------------------------------------------
// MOVE (SLIDE)
// --------------------------------------------------

            MotionEvent.ACTION_MOVE -> {

                // This reacts only when the finger crosses a key boundary. For example, sliding
                // from "1" into a gap resets "1" and hides the preview, then entering "2" presses
                // it and calls onKeyPress again.
                if (hitKey != pressedKey) {

                    pressedKey?.let { resetKeyVisual(it) }
                    pressedKey = null

                    if (hitKey != null) {
                        pressKey(hitKey)

                        // ✅ تحديث البريفيو عند الانتقال
                        onShowPreview(hitKey)
                    } else {
                        onHidePreview()
                    }
                }

                return true
            }

// --------------------------------------------------
// UP / CANCEL
// --------------------------------------------------

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                Log.d("SymbolEngineTwo", "ACTION_UP hasPressedKey = ${pressedKey != null}")


                // ✅ إخفاء البريفيو
                onHidePreview()

                // Only UP commits input. CANCEL just restores the look, so no character is sent.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    pressedKey?.let { releaseKey(it) }
                } else {
                    pressedKey?.let { resetKeyVisual(it) }
                }

                pressedKey = null
                return true
            }
        }

        // Other actions, such as a second finger going down, are reported as unhandled.
        return false
    }

// --------------------------------------------------
// FIND KEY BY COORDINATES
// --------------------------------------------------

    private fun findKey(x: Int, y: Int): TextView? {

        if (!enabled) return null

        for (key in keys) {

            // isShown also checks the ancestors, so keys collected earlier whose container has
            // since been hidden are skipped.
            if (!key.isShown) continue

            val location = IntArray(2)
            key.getLocationOnScreen(location)

            // For a key at screen (100,500) with size 80x120, the Rect is (100,500,180,620).
            // contains excludes the right and bottom edges, so x=180 misses.
            val keyRect = Rect(
                location[0],
                location[1],
                location[0] + key.width,
                location[1] + key.height
            )

            if (keyRect.contains(x, y)) {
                return key
            }
        }

        return null
    }

// --------------------------------------------------
// PRESS VISUAL
// --------------------------------------------------

    private fun pressKey(key: TextView) {

        pressedKey = key

        key.animate()
            .scaleX(1.15f)
            .scaleY(1.15f)
            .setDuration(50)
            .start()

        // Only GradientDrawable backgrounds are recolored. Keys with other backgrounds get just
        // the scale effect.
        val background = key.background as? GradientDrawable
        background?.setColor(Color.parseColor("#505050"))

        // This fires on every press, including each slide onto a new key, not just on the first
        // touch.
        onKeyPress()

        Log.d("SymbolEngineTwo", "TOUCH DETECTED")
    }

// --------------------------------------------------
// RESET VISUAL
// --------------------------------------------------

    private fun resetKeyVisual(key: TextView) {

        key.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(50)
            .start()

        val background = key.background as? GradientDrawable
        background?.setColor(Color.parseColor("#303030"))
    }

// --------------------------------------------------
// RELEASE
// --------------------------------------------------

    private fun releaseKey(key: TextView) {

        resetKeyVisual(key)

        val text = key.text.toString()
        Log.d("SymbolEngineTwo", "RELEASE DETECTED")

        // The labels "=\<", "⌫", "␣" and "ABC" map to command strings or a space. Every other
        // label, including "⏎" and "🔍", is passed through as its own text.
        when (text) {

            "=\\<" -> onKeyInput("TOGGLE_SYMBOL")

            "⌫" -> onKeyInput("BACKSPACE")

            "␣" -> onKeyInput(" ")

            "⏎", "🔍" -> onKeyInput(text)

            "ABC" -> onKeyInput("TOGGLE_MAIN")

            else -> onKeyInput(text)
        }
    }

    /**
     * Public hit test for callers outside the touch flow. It uses the same key list and rules as
     * handleTouch.
     */
    fun getKeyAt(x: Int, y: Int): TextView? {
        if (!enabled) return null
        return findKey(x, y)
    }

}
