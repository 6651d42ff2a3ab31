/*
 * Hit-tests touches against the digit and symbol keys of a dialer layout, animating the pressed
 * key, driving a preview and sending each released key as input. collectKeys snapshots matching
 * TextViews into keys, and handleTouch looks up the key under each event's raw screen point
 * through findKey. A down event presses and previews a key, and a slide moves both to the key
 * under the finger or hides the preview when the finger is off every key. A lift hides the preview
 * and commits the key, while a cancel hides it without sending input.
 */
package com.my.lightdemokeyboard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class DialerEngine(
    private val keyboardRoot: ViewGroup,
    private val onKeyInput: (String) -> Unit,
    private val onKeyPress: () -> Unit,
    private val onShowPreview: (TextView) -> Unit,
    private val onHidePreview: () -> Unit
) {
    private val keys = mutableListOf<TextView>()
    private var pressedKey: TextView? = null
    private var enabled = false

    init {
        collectKeys(keyboardRoot)
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (enabled) {
            keys.clear()
            collectKeys(keyboardRoot)
        } else {
            pressedKey?.alpha = 1.0f
            pressedKey = null
            keys.clear()
        }
    }

    private fun collectKeys(view: View) {
        if (view.visibility != View.VISIBLE) return
        
        if (view is TextView) {
            val text = view.text.toString()
            // Keys are TextViews whose whole text is one digit, comma, period or hyphen, or one of
            // the four listed labels; for example 5 qualifies but 10 does not.
            if (text.matches(Regex("^[0-9,.\\-]$")) || 
                text == "Go" || text == "🔍" || text == "␣" || text == "⌫") {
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
        val touchedKey = findKey(event.rawX.toInt(), event.rawY.toInt())

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down event that lands off every key is not consumed and returns false.
                if (touchedKey != null) {
                    pressKey(touchedKey)
                    onShowPreview(touchedKey)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchedKey != pressedKey) {
                    pressedKey?.let { resetKeyVisual(it) }
                    pressedKey = null
                    if (touchedKey != null) {
                        pressKey(touchedKey)
                        onShowPreview(touchedKey)
                    } else {
                        onHidePreview()
                    }
                }
                return true
            }

            // The preview is hidden before release, so it is gone even when no key was pressed.
            MotionEvent.ACTION_UP -> {
                onHidePreview()
                pressedKey?.let {
                    releaseKey(it, true)
                }
                pressedKey = null
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                onHidePreview()
                pressedKey?.let { resetKeyVisual(it) }
                pressedKey = null
                return true
            }
        }
        return false
    }

    private fun findKey(x: Int, y: Int): TextView? {
        if (!enabled) return null
        for (key in keys) {
            if (!key.isShown) continue
            val loc = IntArray(2)
            key.getLocationOnScreen(loc)
            // Bounds use the on-screen position with exclusive right and bottom edges, and the
            // first shown key in collection order that contains the point is returned.
            val rect = android.graphics.Rect(loc[0], loc[1], loc[0] + key.width, loc[1] + key.height)
            if (rect.contains(x, y)) return key
        }
        return null
    }

    private fun pressKey(key: TextView) {
        pressedKey = key
        key.animate().scaleX(1.15f).scaleY(1.15f).setDuration(50).start()
        // Higher brightness for pressed state
        (key.background as? GradientDrawable)?.setColor(Color.parseColor("#505050"))
        onKeyPress()
    }

    private fun resetKeyVisual(key: TextView) {
        key.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).start()
        // Dark grey for normal state
        (key.background as? GradientDrawable)?.setColor(Color.parseColor("#303030"))
    }

    private fun releaseKey(key: TextView, commit: Boolean) {
        resetKeyVisual(key)
        if (commit) {
            val text = key.text.toString()
            // Labels map to commands: the erase label sends BACKSPACE, the space label sends a
            // space, search or Go sends a newline, and any other label sends its own text.
            when (text) {
                "⌫" -> onKeyInput("BACKSPACE")
                "␣" -> onKeyInput(" ")
                "🔍", "Go" -> onKeyInput("\n")
                else -> onKeyInput(text)
            }
        }
    }

    fun getKeyAt(x: Int, y: Int): TextView? {
        if (!enabled) return null
        return findKey(x, y)
    }
}
