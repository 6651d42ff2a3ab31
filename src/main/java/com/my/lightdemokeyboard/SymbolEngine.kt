/*
 * Hit-tests raw touch coordinates against the TextView keys of the symbol layout and turns each
 * finished gesture into one string for onKeyInput. collectKeys gathers the keys once in a
 * depth-first walk. handleTouch then finds the key under the finger, pressKey marks it, and
 * releaseKey sends its command on lift; all of them share the keys list, the single pressedKey and
 * the enabled flag. setEnabled(false) empties the list, and refreshKeys does nothing while
 * disabled, so only setEnabled(true) brings the keys back.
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

class SymbolEngine(

    private val keyboardRoot: ViewGroup,

    private val onKeyInput: (String) -> Unit,

    private val onKeyPress: () -> Unit,

    private val onShowPreview: (TextView) -> Unit,

    private val onHidePreview: () -> Unit

) {

    /**
     * The order follows the layout walk, and the first key whose rect contains the point wins.
     */
    private val keys = mutableListOf<TextView>()

    private var pressedKey: TextView? = null

    /**
     * While this is false, handleTouch, findKey and getKeyAt all report no key.
     */
    private var enabled = true

    init {

        collectKeys(keyboardRoot)

        Log.d(

            "SymbolEngine",

            "Keys detected: " +

                    keys.map { it.text }

        )

    }

    fun setEnabled(value: Boolean) {

        enabled = value

        // Any held key goes back to its resting scale and colour before the reference is dropped,
        // so no key stays enlarged after a toggle.
        pressedKey?.let {

            resetKeyVisual(it)

        }

        pressedKey = null

        if (!enabled) {

            keys.clear()

        } else {

            keys.clear()

            collectKeys(keyboardRoot)

        }

    }

    fun refreshKeys() {

        // Returning early while disabled keeps the list empty until setEnabled(true) rebuilds it.
        if (!enabled) return

        keys.clear()

        pressedKey = null

        collectKeys(keyboardRoot)

        Log.d(

            "SymbolEngine",

            "Keys refreshed: " +

                    keys.map { it.text }

        )

    }

    private fun collectKeys(view: View) {

        // A view that is not VISIBLE is skipped along with all its children, so keys inside a
        // hidden container are missed until the list is rebuilt.
        if (view.visibility != View.VISIBLE)

            return

        if (view is TextView) {

            val label = view.text.toString()

            // Labels must match exactly. "123" is accepted here but has no case of its own in
            // releaseKey, so it is sent as the text "123".
            val isValid = when (label) {

                "1","2","3","4","5","6","7","8","9","0",

                "-","/",":",";","(",")","$","&","@","\"",

                ".",",","?","!","'",

                "⌫","␣","⏎","ABC","123","=\\<","🔍",

                "#","%","*","+","=" ->

                    true

                else -> false

            }

            if (isValid) {

                keys.add(view)

            }

        } else if (view is ViewGroup) {

            for (i in 0 until view.childCount) {

                collectKeys(view.getChildAt(i))

            }

        }

    }

    fun handleTouch(event: MotionEvent): Boolean {

        if (!enabled) return false

        val x = event.rawX.toInt()

        val y = event.rawY.toInt()

        // The key is looked up for every action, but only down and move use it; a lift acts on
        // pressedKey.
        val key = findKey(x, y)

        return when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {

                // A down outside every key returns false and leaves the gesture unclaimed.
                if (key != null) {

                    pressKey(key)

                    onShowPreview(key)

                    true

                } else false

            }

            MotionEvent.ACTION_MOVE -> {

                // Sliding from "(" onto ")" resets "(", presses ")" with a new onKeyPress, and
                // moves the preview. Sliding into a gap hides the preview and leaves nothing to
                // send on lift.
                if (key != pressedKey) {

                    pressedKey?.let {

                        resetKeyVisual(it)

                    }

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

                // A lift sends the held key, while a cancel only resets its look; both clear
                // pressedKey afterwards.
                if (event.actionMasked == MotionEvent.ACTION_UP) {

                    pressedKey?.let {

                        releaseKey(it)

                    }

                } else {

                    pressedKey?.let {

                        resetKeyVisual(it)

                    }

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

            // isShown checks the whole ancestor chain, so a key hidden after collection is
            // skipped.
            if (!key.isShown)

                continue

            val loc = IntArray(2)

            key.getLocationOnScreen(loc)

            // The bounds are in screen pixels, and the bottom and right edges are excluded: a key
            // at y=800 with height 120 covers y 800 to 919.
            val rect = Rect(

                loc[0],

                loc[1],

                loc[0] + key.width,

                loc[1] + key.height

            )

            // One line is logged for each shown key checked before a match, on every touch event.
            Log.d(

                "SymbolEngine",

                "CHECK: ${key.text} | " +

                        "rect=$rect | " +

                        "touch=($x,$y)"

            )

            if (rect.contains(x, y))

                return key

        }

        return null

    }

    private fun pressKey(key: TextView) {

        // Marking the key as held comes first, so the move logic can compare against it; the key
        // then grows to 115% in 50 ms and, only if its background is a GradientDrawable, takes the
        // press colour.
        pressedKey = key

        key.animate()

            .scaleX(1.15f)

            .scaleY(1.15f)

            .setDuration(50)

            .start()

        (key.background as? GradientDrawable)

            ?.setColor(

                Color.parseColor("#505050")

            )

        onKeyPress()

        Log.d(

            "SymbolEngine",

            "PRESS: ${key.text}"

        )

    }

    /**
     * Brings the key back to normal scale in 50 ms and, for GradientDrawable backgrounds, to the
     * resting colour.
     */
    private fun resetKeyVisual(key: TextView) {

        key.animate()

            .scaleX(1f)

            .scaleY(1f)

            .setDuration(50)

            .start()

        (key.background as? GradientDrawable)

            ?.setColor(

                Color.parseColor("#303030")

            )

    }

    private fun releaseKey(key: TextView) {

        resetKeyVisual(key)

        val text = key.text.toString()

        // "ABC" becomes "TOGGLE_MAIN", "=\<" becomes "TOGGLE_SYMBOL_TWO", "⌫" becomes "BACKSPACE"
        // and "␣" becomes a space. Every other label, for example "@", is sent as its own text.
        when(text) {

            "ABC" ->

                onKeyInput(

                    "TOGGLE_MAIN"

                )

            "=\\<" ->

                onKeyInput(

                    "TOGGLE_SYMBOL_TWO"

                )

            "⌫" ->

                onKeyInput(

                    "BACKSPACE"

                )

            "␣" ->

                onKeyInput(

                    " "

                )

            "⏎",

            "🔍" ->

                onKeyInput(

                    text

                )

            else ->

                onKeyInput(

                    text

                )

        }

    }

    /**
     * This is a coordinate lookup for callers outside handleTouch; it returns null while disabled.
     */
    fun getKeyAt(x: Int, y: Int): TextView? {

        if (!enabled)

            return null

        return findKey(x, y)

    }

}
