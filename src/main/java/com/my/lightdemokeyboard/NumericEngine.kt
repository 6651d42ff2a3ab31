/*
 * Turns touches on a numeric keypad layout into key presses and text commands by hit-testing raw
 * screen coordinates against TextView keys found in one walk of the layout. handleTouch asks
 * findKey for the key under the finger; pressKey marks that key on touch-down or when the finger
 * slides onto another key, and releaseKey sends a string through onKeyInput on lift. The keys
 * list, the single pressedKey and the enabled flag are shared by all of these. Only collectKeys
 * fills keys, so refreshKeys or setEnabled(true) must run again after the layout's visibility
 * changes.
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

class NumericEngine(

    private val keyboardRoot: ViewGroup,

    private val onKeyInput: (String) -> Unit,

    private val onKeyPress: () -> Unit,

    private val onShowPreview: (TextView) -> Unit,

    private val onHidePreview: () -> Unit

) {

    /**
     * Keys are kept in depth-first layout order, and findKey returns the first hit, so where two
     * key rects overlap the key earlier in the layout wins.
     */
    private val keys = mutableListOf<TextView>()

    /**
     * This is the one key drawn as pressed and the key that is sent on lift; at most one key is
     * held at a time.
     */
    private var pressedKey: TextView? = null

    private var enabled = true

    init {

        collectKeys(keyboardRoot)

        Log.d("NumericEngine", "Keys detected: ${keys.map { it.text }}")

    }

    fun refreshKeys() {

        keys.clear()

        pressedKey = null

        collectKeys(keyboardRoot)

        Log.d(

            "NumericEngine",

            "Keys refreshed: ${keys.map { it.text }}"

        )

    }

    fun setEnabled(value: Boolean) {

        enabled = value

        pressedKey?.alpha = 1f

        pressedKey = null

        // Disabling empties the key list, so lookups find nothing; enabling rebuilds the list from
        // the layout as it is now.
        if (!enabled) {

            keys.clear()

            Log.d("NumericEngine", "ENGINE OFF")

        } else {

            keys.clear()

            collectKeys(keyboardRoot)

            Log.d(

                "NumericEngine",

                "ENGINE ON: ${keys.map { it.text }}"

            )

        }

    }

    private fun collectKeys(view: View) {

        // A view that is not VISIBLE is skipped together with its whole subtree, so keys inside a
        // hidden container stay uncollected until the next refresh.
        if (view.visibility != View.VISIBLE)

            return

        if (view is TextView) {

            val label = view.text.toString()

            // A label must match one of these strings exactly to count as a key; any other
            // TextView is ignored.
            val isValid = when (label) {

                "0","1","2","3","4","5","6","7","8","9",

                ".","+","-","*","/","%",

                "⌫","␣","⏎","🔍",

                "ABC" ->

                    true

                else ->

                    false

            }

            if (isValid) {

                keys.add(view)

            }

        }

        else if (view is ViewGroup) {

            for (i in 0 until view.childCount) {

                collectKeys(view.getChildAt(i))

            }

        }

    }

    fun handleTouch(event: MotionEvent): Boolean {

        if (!enabled) return false

        // Raw coordinates are relative to the screen, as getLocationOnScreen is in findKey, so
        // hit-testing does not depend on which view received the event.
        val x = event.rawX.toInt()

        val y = event.rawY.toInt()

        val key = findKey(x, y)

        return when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {

                if (key != null) {

                    pressKey(key)

                    onShowPreview(key)

                    true

                } else false

            }

            MotionEvent.ACTION_MOVE -> {

                // Sliding from "1" onto "2" resets "1" and presses "2", which fires onKeyPress
                // again, then moves the preview. Sliding into a gap clears pressedKey and hides
                // the preview, so lifting there inputs nothing.
                if (key != pressedKey) {

                    pressedKey?.let { resetKeyVisual(it) }

                    pressedKey = null

                    if (key != null) {

                        pressKey(key)

                        onShowPreview(key)

                    } else {

                        onHidePreview()

                    }

                }

                true

            }

            MotionEvent.ACTION_UP,

            MotionEvent.ACTION_CANCEL -> {

                onHidePreview()

                // Only ACTION_UP commits input, and it sends the last pressed key, not the key
                // found at the up position. ACTION_CANCEL only restores the key's look.
                if (event.actionMasked == MotionEvent.ACTION_UP) {

                    pressedKey?.let { releaseKey(it) }

                } else {

                    pressedKey?.let { resetKeyVisual(it) }

                }

                pressedKey = null

                true

            }

            else -> false

        }

    }

    private fun findKey(x: Int, y: Int): TextView? {

        if (!enabled) return null

        for (key in keys) {

            // isShown checks every ancestor, so a key hidden after collection is passed over here.
            if (!key.isShown) continue

            val loc = IntArray(2)

            key.getLocationOnScreen(loc)

            // Rect.contains leaves out the right and bottom edges: a key at x=100 with width 50
            // covers x 100 to 149.
            val rect = Rect(

                loc[0],

                loc[1],

                loc[0] + key.width,

                loc[1] + key.height

            )

            if (rect.contains(x, y)) return key

        }

        return null

    }

    /**
     * The key grows to 115% over 50 ms, and its background is recoloured only if it is a
     * GradientDrawable.
     */
    private fun pressKey(key: TextView) {

        pressedKey = key

        key.animate()

            .scaleX(1.15f)

            .scaleY(1.15f)

            .setDuration(50)

            .start()

        (key.background as? GradientDrawable)

            ?.setColor(Color.parseColor("#505050"))

        onKeyPress()

        Log.d("NumericEngine", "PRESS: ${key.text}")

    }

    private fun resetKeyVisual(key: TextView) {

        key.animate()

            .scaleX(1f)

            .scaleY(1f)

            .setDuration(50)

            .start()

        (key.background as? GradientDrawable)

            ?.setColor(Color.parseColor("#303030"))

    }

    private fun releaseKey(key: TextView) {

        resetKeyVisual(key)

        val text = key.text.toString()

        Log.d("NumericEngine", "RELEASE: [$text]")

        // "ABC" becomes "TOGGLE_MAIN", "⌫" becomes "BACKSPACE" and "␣" becomes a single space.
        // Every other label, "⏎" and "🔍" included, is sent as its own text, so "7" sends "7".
        when (text) {

            "ABC" -> {

                onKeyInput("TOGGLE_MAIN")

            }

            "⌫" -> {

                onKeyInput("BACKSPACE")

            }

            "␣" -> {

                onKeyInput(" ")

            }

            "⏎","🔍" -> {

                onKeyInput(text)

            }

            else -> {

                onKeyInput(text)

            }

        }

    }

    /**
     * This gives callers outside the touch flow a lookup by screen coordinates; it returns null
     * while the engine is disabled.
     */
    fun getKeyAt(x: Int, y: Int): TextView? {

        if (!enabled)

            return null

        return findKey(x, y)

    }

}
