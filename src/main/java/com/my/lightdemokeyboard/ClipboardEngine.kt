/*
 * Turns touches on a clipboard panel into key presses and input strings. collectKeys snapshots the
 * tappable views into keys, and handleTouch hit-tests each event's raw screen point against that
 * snapshot through findKey. A down event presses a key, a slide moves the press to the key under
 * the finger, a lift releases it and sends onKeyInput, and a cancel only resets its look.
 * pressedKey is the one piece of touch state these steps share.
 */
package com.my.lightdemokeyboard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ClipboardEngine(
    private val keyboardRoot: ViewGroup,
    private val onKeyInput: (String) -> Unit,
    private val onKeyPress: () -> Unit
) {
    private var enabled = false
    private var pressedKey: View? = null
    private val keys = mutableListOf<View>()

    init {
        collectKeys(keyboardRoot)
        Log.d("ClipboardEngine", "Keys detected: ${keys.size}")
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        // Any pressed key is reset before the snapshot is rebuilt, so no key stays scaled or
        // highlighted after the list is cleared.
        pressedKey?.let { resetKeyVisual(it) }
        pressedKey = null
        if (enabled) {
            keys.clear()
            collectKeys(keyboardRoot)
        } else {
            keys.clear()
        }
    }

    fun refreshKeys() {
        if (!enabled) return
        keys.clear()
        pressedKey = null
        collectKeys(keyboardRoot)
    }

    private fun collectKeys(view: View) {
        // Returning on a non-visible view skips its whole subtree, so keys inside a hidden
        // container are not collected until the next refresh.
        if (view.visibility != View.VISIBLE) return

        if (view is TextView || view is ImageView) {
            if (view.id == R.id.clipboardAdd ||
                view.id == R.id.clipboardCancel ||
                view.id == R.id.clipboardSave ||
                view.id == R.id.numeric_1 ||
                view.id == R.id.clipboardButton) {
                keys.add(view)
            } else {
                // Views without one of the fixed ids count as keys only when their direct parent
                // is the clipboardItems container; deeper descendants of that container are
                // ignored.
                val parent = view.parent as? View
                if (parent?.id == R.id.clipboardItems) {
                    keys.add(view)
                }
            }
            return
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectKeys(view.getChildAt(i))
            }
        }
    }

    fun handleTouch(event: MotionEvent): Boolean {
        if (!enabled) return false
        val touchedKey = findKey(event.rawX.toInt(), event.rawY.toInt())

        // An ACTION_DOWN outside every key falls through to return false, leaving the event to
        // other handlers, while MOVE, UP and CANCEL are always consumed.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (touchedKey != null) {
                    pressKey(touchedKey)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchedKey != pressedKey) {
                    pressedKey?.let { resetKeyVisual(it) }
                    pressedKey = null
                    touchedKey?.let { pressKey(it) }
                }
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    pressedKey?.let { releaseKey(it) }
                } else {
                    pressedKey?.let { resetKeyVisual(it) }
                }
                pressedKey = null
                return true
            }
        }
        return false
    }

    private fun findKey(x: Int, y: Int): View? {
        if (!enabled) return null
        for (key in keys) {
            if (!key.isShown) continue
            val loc = IntArray(2)
            key.getLocationOnScreen(loc)
            // Right and bottom edges are exclusive: a key at x 100 with width 50 matches x 100 to
            // 149, and the first matching key in collection order wins.
            val rect = android.graphics.Rect(loc[0], loc[1], loc[0] + key.width, loc[1] + key.height)
            if (rect.contains(x, y)) return key
        }
        return null
    }

    private fun pressKey(key: View) {
        pressedKey = key
        key.animate().scaleX(1.15f).scaleY(1.15f).setDuration(50).start()
        val bg = key.background as? GradientDrawable
        // Higher brightness for pressed state
        bg?.setColor(Color.parseColor("#505050"))
        onKeyPress()
        if (key is TextView) {
            Log.d("ClipboardEngine", "PRESS: ${key.text}")
        }
    }

    private fun resetKeyVisual(key: View) {
        key.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).start()
        val bg = key.background as? GradientDrawable
        // Dark grey for normal state
        bg?.setColor(Color.parseColor("#303030"))
    }

    private fun releaseKey(key: View) {
        resetKeyVisual(key)

        if (key is TextView) {
            Log.d("ClipboardEngine", "RELEASE: ${key.text}")
        }

        // A key with an id sends that id as a decimal string, a TextView without one sends its
        // text prefixed with PASTE:, and an ImageView without one sends nothing.
        if (key.id != View.NO_ID && key.id != 0) {
            onKeyInput(key.id.toString())
        } else if (key is TextView) {
            onKeyInput("PASTE:${key.text}")
        }
    }

    fun getKeyAt(x: Int, y: Int): View? {
        if (!enabled) return null
        return findKey(x, y)
    }
}
