/*
 * Checks the settings screen against the keyboard_settings preferences. Switches start from the
 * stored values, each defaulting to on, and each click writes the flipped value. The set-default
 * button opens the system's input-method settings.
 */
package com.my.lightdemokeyboard

import android.content.Context
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)

    @Test
    fun switchesShowSavedValuesAndSaveToggles() {
        // Only vibration is stored off. The others have no value and show checked.
        prefs.edit().putBoolean("key_vibration", false).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sound = activity.findViewById<SwitchCompat>(R.id.soundSwitch)
        val vibration = activity.findViewById<SwitchCompat>(R.id.vibrationSwitch)
        assertTrue(sound.isChecked)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.popupSwitch).isChecked)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.capitalSwitch).isChecked)
        assertFalse(vibration.isChecked)

        sound.performClick()
        vibration.performClick()
        // Each getBoolean default is the opposite of the expected value, so these pass only if the
        // clicks wrote the preferences.
        assertFalse(prefs.getBoolean("key_sound", true))
        assertTrue(prefs.getBoolean("key_vibration", false))
        // The microphone permission is asked for until granted
        val request = shadowOf(activity).lastRequestedPermission
        // No permission was granted in this test, so the request was made.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
    }

    @Test
    fun setAsDefaultOpensInputMethodSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnSetDefault).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, intent.action)
    }
}
