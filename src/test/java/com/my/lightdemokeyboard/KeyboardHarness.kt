/*
 * Runs the keyboard service in Robolectric tests. open creates an activity and an EditText,
 * creates the service, starts input on the EditText's connection, and places the service's input
 * view under the EditText. Tests then find keys by their shown label, send touch events through
 * the input view, and run the main looper with idle so posted work and timers take effect.
 * service, editText and root are lateinit, so open must run before any other helper.
 */
package com.my.lightdemokeyboard

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts LightDemoKeyboardService as Android does and stands in for the system's window: the
 * input view sits in an activity beside the EditText it types into.
 */
open class KeyboardHarness {
    lateinit var service: LightDemoKeyboardService
    lateinit var editText: EditText
    lateinit var root: View

    /**
     * The keyboard reads its settings from these preferences. Tests write them before open or
     * between touches.
     */
    val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)

    val text get() = editText.text.toString()

    fun open(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editText = EditText(activity)
        editText.inputType = inputType
        editText.imeOptions = imeOptions
        service = Robolectric.buildService(LightDemoKeyboardService::class.java).create().get()
        val info = EditorInfo()
        // The EditText fills info with its inputType and imeOptions here, and the service then
        // reads them.
        val connection = editText.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        root = service.onCreateInputView()
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        column.addView(editText)
        column.addView(root)
        activity.setContentView(column)
        // Runs after the input view is created and attached to the activity.
        service.onStartInputView(info, false)
        idle()
    }

    /**
     * Runs the main-looper tasks that come due within millis of fake time. The default of 0 runs
     * only what is already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T : View> view(id: Int): T = root.findViewById(id)

    /** The texts of a container's children, in order. */
    fun texts(id: Int): List<String> {
        val group = view<ViewGroup>(id)
        return (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() }
    }

    fun startedActivity(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** The shown key with this label, letters in either case. */
    fun key(label: String): TextView = find(root, label) ?: throw AssertionError("no key $label")

    private fun find(view: View, label: String): TextView? {
        // Hidden subtrees are skipped, so a label that sits on an inactive page isn't matched.
        if (!view.isShown) return null
        if (view is TextView && view.text.toString().equals(label, ignoreCase = true)) return view
        // The search is depth-first, so the first shown match in layout order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), label)?.let { return it }
        return null
    }

    /** Dispatches a touch at the key's screen centre, dy lower, to the input view, as the system does. */
    fun touch(key: View, action: Int, dy: Float = 0f) {
        val at = IntArray(2)
        key.getLocationOnScreen(at)
        val rootAt = IntArray(2)
        root.getLocationOnScreen(rootAt)
        // Key centre in screen coordinates. For example, a key at (100, 500) that is 80 by 120
        // gives (140, 560) before dy is added.
        val x = at[0] + key.width / 2f
        val y = at[1] + key.height / 2f + dy
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        // Moved into root's own coordinates, which dispatchTouchEvent expects.
        event.offsetLocation(-rootAt[0].toFloat(), -rootAt[1].toFloat())
        root.dispatchTouchEvent(event)
        // Lets work posted by the touch run before the next step.
        idle()
    }

    fun tap(vararg labels: String) = labels.forEach {
        val key = key(it)
        touch(key, MotionEvent.ACTION_DOWN)
        touch(key, MotionEvent.ACTION_UP)
    }

    /** Presses the key, slides the finger up off the keyboard and lifts it there. */
    fun slideOff(label: String) {
        val key = key(label)
        touch(key, MotionEvent.ACTION_DOWN)
        // Moving up by the root's height puts the finger above the input view, outside every key.
        touch(key, MotionEvent.ACTION_MOVE, -root.height.toFloat())
        touch(key, MotionEvent.ACTION_UP, -root.height.toFloat())
    }

    fun hold(label: String, millis: Long) {
        val key = key(label)
        touch(key, MotionEvent.ACTION_DOWN)
        idle(millis)
        touch(key, MotionEvent.ACTION_UP)
    }
}
