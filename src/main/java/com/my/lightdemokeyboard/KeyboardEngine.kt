package com.my.lightdemokeyboard

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Hit-tests raw screen coordinates against the collected key TextViews. It tracks one pressed key,
 * the shift and caps-lock state, and a 500 ms long-press timer, all on the main looper.
 */
class KeyboardEngine(
    private val context: Context,
    private val keyboardRoot: ViewGroup,
    private val onKeyInput: (String) -> Unit,
    private val onKeyPress: () -> Unit,
    private val onShowPreview: (TextView) -> Unit,
    private val onHidePreview: () -> Unit
) {
    // Store all keys currently visible on the screen
    private val keys = mutableListOf<TextView>()

    // Logic State
    private var shiftOn = true       // Start with Uppercase
    private var capsLock = false     // Double-tap state
    private var lastShiftTime = 0L   // For Double Tap timing
    private var pressedKey: TextView? = null // Currently touched key
    private var enabled = true

    // --- Long Press & Action Logic ---
    private val handler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private var isLongPressActionTriggered = false

    // Double tap window (300ms) to enable Caps Lock
    private val doubleTapDelay = 300L

    /**
     * Shift starts from the "auto_caps" pref. collectKeys must run before updateLetterCase, which
     * only relabels keys already in the list.
     */
    init {
        // 1. Load Settings (Auto-Caps)
        val prefs = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        shiftOn = prefs.getBoolean("auto_caps", true)

        collectKeys(keyboardRoot)

        // 2. Apply UI Update
        updateLetterCase()

        val keyLabels = keys.map { it.text }
        Log.d("KeyboardEngine", "Keys detected: $keyLabels")
    }

    fun refreshKeys() {
        keys.clear()
        pressedKey = null
        collectKeys(keyboardRoot)
        val keyLabels = keys.map { it.text }
        Log.d("KeyboardEngine", "Keys refreshed: $keyLabels")
    }

    /**
     * Both branches cancel a pending long press, restore the pressed key's alpha and drop it. Off
     * empties the list, so findKey matches nothing. On rescans, re-reads auto_caps and clears caps
     * lock.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        cancelLongPressCheck()
        isLongPressActionTriggered = false
        pressedKey?.alpha = 1f
        pressedKey = null
        if (!enabled) {
            keys.clear()
            Log.d("KeyboardEngine", "ENGINE OFF")
        } else {
            keys.clear()
            collectKeys(keyboardRoot)

            // Sync Prefs when switching ON
            val prefs = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
            shiftOn = prefs.getBoolean("auto_caps", true)
            capsLock = false

            updateLetterCase()
            val keyLabels = keys.map { it.text }
            Log.d("KeyboardEngine", "ENGINE ON: $keyLabels")
        }
    }

    // --- KEY VALIDATION LOGIC ---
    private fun collectKeys(view: View) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Rescan after
        // visibility changes.
        if (view.visibility != View.VISIBLE) return

        if (view is TextView) {
            // 1. Global Check: Ignore the numeric_1 key
            if (view.id == R.id.numeric_1) return

            val text = view.text.toString()
            // Only single letters A–Z (any case), the listed control labels, or the shiftKey id
            // get collected. Any other label is never hit-testable.
            val isValid = when {
                // CHECK 1: Any Single Letter (A-Z or a-z)
                text.length == 1 && Character.toUpperCase(text[0]) in 'A'..'Z' -> true

                // CHECK 2: Specific Control Keys & Symbols
                text == "␣" || text == "⌫" || text == "," || text == "." ||
                        text == "⏎" || text == "🔍" || text == "SHIFT" ||
                        text == "123" || view.id == R.id.shiftKey -> true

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

    /**
     * Uses rawX/rawY because key bounds come from getLocationOnScreen. Returns false when disabled
     * or when a DOWN misses every key.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        if (!enabled) return false

        val key = findKey(event.rawX.toInt(), event.rawY.toInt())

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (key != null) {
                    pressKey(key)
                    onShowPreview(key)
                    // Start checking for Long Press
                    startLongPressCheck(key)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (key != pressedKey) {
                    cancelLongPressCheck() // Stop if finger moves to new key

                    pressedKey?.let { resetKeyVisual(it) }
                    pressedKey = null

                    if (key != null) {
                        pressKey(key)
                        onShowPreview(key)
                        startLongPressCheck(key)
                    } else {
                        onHidePreview()
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelLongPressCheck()
                onHidePreview()

                val isCancel = event.actionMasked == MotionEvent.ACTION_CANCEL

                // Only release letter if we didn't do a long-press action
                if (!isLongPressActionTriggered && !isCancel) {
                    pressedKey?.let { releaseKey(it) }
                } else {
                    pressedKey?.let { resetKeyVisual(it) }
                }

                isLongPressActionTriggered = false
                pressedKey = null
                return true
            }
        }
        return false
    }

    /**
     * The first match in collection order wins. The rect excludes its right and bottom edge: a key
     * at x=100 with width 80 hits x 100..179.
     */
    private fun findKey(x: Int, y: Int): TextView? {
        if (!enabled) return null

        for (key in keys) {
            if (!key.isShown) continue

            val loc = IntArray(2)
            key.getLocationOnScreen(loc)
            val rect = Rect(loc[0], loc[1], loc[0] + key.width, loc[1] + key.height)

            if (rect.contains(x, y)) {
                return key
            }
        }
        return null
    }

    /**
     * onKeyPress fires on every press, including each slide onto a new key.
     */
    private fun pressKey(key: TextView) {
        pressedKey = key
        key.animate().scaleX(1.15f).scaleY(1.15f).setDuration(50).start()

        // 1. Change Background Color (Feedback)
        val bg = key.background
        if (bg is GradientDrawable) {
            // A lighter gray to show it's pressed
            bg.setColor(Color.parseColor("#505050"))
        }

        // 2. Notify press feedback
        onKeyPress()

        Log.d("KeyboardEngine", "PRESS")
    }

    private fun resetKeyVisual(key: TextView) {
        key.animate().scaleX(1f).scaleY(1f).setDuration(50).start()

        // 3. Reset Background Color
        val bg = key.background
        if (bg is GradientDrawable) {
            // The original Dark Gray
            bg.setColor(Color.parseColor("#303030"))
        }
    }

    private fun releaseKey(key: TextView) {
        resetKeyVisual(key)

        // Uppercasing lets letters match as "A".."Z". Symbols and "123" are unaffected.
        val label = key.text.toString().uppercase()

        when {
            label == "SHIFT" || key.id == R.id.shiftKey -> {
                val now = System.currentTimeMillis()
                val timeDiff = now - lastShiftTime

                // lastShiftTime starts at 0, so the first tap always counts as single. A second
                // tap within 300 ms toggles caps lock, and shift follows it. The timer then resets
                // to 0, so a third quick tap counts as single again. For example, with shift off,
                // a tap at t=0 turns shift on and a tap at t=200 turns caps on.
                if (timeDiff <= doubleTapDelay) {
                    // --- DOUBLE TAP: ENABLE CAPS LOCK ---
                    capsLock = !capsLock
                    shiftOn = capsLock
                    lastShiftTime = 0L // Reset timer
                } else {
                    // --- SINGLE TAP ---
                    if (capsLock) {
                        // If Caps was on, single tap turns it ALL off
                        capsLock = false
                        shiftOn = false
                    } else if (shiftOn) {
                        // If just shift was on, single tap turns it off
                        shiftOn = false
                    } else {
                        // If everything was off, single tap turns Shift on
                        shiftOn = true
                    }
                    lastShiftTime = now
                }
                updateLetterCase()
            }

            label == "123" -> onKeyInput("TOGGLE_SYMBOL")
            label == "␣" -> onKeyInput(" ")
            label == "⌫" -> onKeyInput("BACKSPACE")
            label == "⏎" || label == "🔍" -> onKeyInput(label)

            else -> {
                // Letters are output by the current shift state, not by the label's case. Commas
                // and periods also land here unchanged. They consume one-shot shift just as
                // letters do. Caps lock keeps shift on.
                val outputChar = if (shiftOn) label.uppercase() else label.lowercase()
                onKeyInput(outputChar)

                // Turn off Shift only if we are not in Caps Lock mode
                if (shiftOn && !capsLock) {
                    shiftOn = false
                    updateLetterCase()
                }
            }
        }
    }

    /**
     * The shift icon is the same for caps lock and one-shot shift.
     */
    private fun updateLetterCase() {
        for (key in keys) {
            val text = key.text.toString()

            // Update Letters
            if (text.length == 1 && text[0].uppercaseChar() in 'A'..'Z') {
                key.text = if (shiftOn) text.uppercase() else text.lowercase()
            }

            // Update Shift Icon
            if (text == "SHIFT" || key.id == R.id.shiftKey) {
                val iconRes = if (shiftOn) R.drawable.ic_shift else R.drawable.ic_shift_clear
                key.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0)
            }
        }
    }

    // --- Long Press Actions ---
    private fun startLongPressCheck(key: TextView) {
        // At most one runnable is pending. The label is captured now, so later case changes don't
        // alter it.
        cancelLongPressCheck()

        val label = key.text.toString().uppercase()

        longPressRunnable = Runnable {
            isLongPressActionTriggered = true
            key.alpha = 1.0f

            // X, C, V and A send action strings instead of letters. Any other key commits the
            // first other TextView inside its FrameLayout parent. Nothing is sent if there is no
            // such parent or sibling. Either way, the following UP sends no letter.
            when (label) {
                // CUT, COPY, PASTE, SELECT ALL
                "X" -> onKeyInput("ACTION_CUT")
                "C" -> onKeyInput("ACTION_COPY")
                "V" -> onKeyInput("ACTION_PASTE")
                "A" -> onKeyInput("ACTION_SELECT_ALL")

                else -> {
                    // --- UNIVERSAL SYMBOL COMMIT ---
                    // We look for the child TextView inside this container
                    // that represents the symbol
                    val container = key.parent as? FrameLayout
                    var symbolFound: String? = null

                    container?.let {
                        for (i in 0 until it.childCount) {
                            val child = it.getChildAt(i)
                            // If this child is a TextView and NOT the key we are holding
                            if (child is TextView && child != key) {
                                symbolFound = child.text.toString()
                                break
                            }
                        }
                    }

                    // Commit the symbol if one was found
                    symbolFound?.let { onKeyInput(it) }
                }
            }
        }
        // 500 ms is the hold threshold. Posting on the main looper keeps the runnable on the touch
        // thread.
        handler.postDelayed(longPressRunnable!!, 500)
    }

    private fun cancelLongPressCheck() {
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * Expects screen coordinates. Returns null while disabled.
     */
    fun getKeyAt(x: Int, y: Int): TextView? {
        return findKey(x, y)
    }
}
