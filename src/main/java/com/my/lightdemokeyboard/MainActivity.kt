/*
 * Keyboard settings screen: four switches load from the keyboard_settings preferences and write
 * back under their own keys when toggled. KeyboardEngine reads auto_caps only when it is built or
 * switched on, so a change reaches the keyboard from then on. A button opens the system input
 * method settings and the picker, and microphone permission is requested if missing.
 */
package com.my.lightdemokeyboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.edit

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the switches below are looked up.
        setContentView(R.layout.activity_main)

        // 1. Initialize Views
        val soundSwitch = findViewById<SwitchCompat>(R.id.soundSwitch)
        val popupSwitch = findViewById<SwitchCompat>(R.id.popupSwitch)
        val vibrationSwitch = findViewById<SwitchCompat>(R.id.vibrationSwitch)
        val capitalSwitch = findViewById<SwitchCompat>(R.id.capitalSwitch)
        val btnSetDefault = findViewById<TextView>(R.id.btnSetDefault)

        val prefs = getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)

        // 2. Load Saved Preferences
        soundSwitch.isChecked = prefs.getBoolean("key_sound", true)
        // Each default is true, so a key that was never saved shows as on.
        popupSwitch.isChecked = prefs.getBoolean("key_popup", true)
        vibrationSwitch.isChecked = prefs.getBoolean("key_vibration", true)

        // Load Auto-Capitalize (Default is ON)
        capitalSwitch.isChecked = prefs.getBoolean("auto_caps", true)

        // 3. Setup Listeners
        soundSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("key_sound", isChecked) }
        }

        popupSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("key_popup", isChecked) }
        }

        vibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("key_vibration", isChecked) }
        }

        // Logic for Auto-Capitalize
        capitalSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("auto_caps", isChecked) }
        }

        // Opens the settings list where the keyboard is enabled, then the picker where it is
        // chosen as the current input method.
        btnSetDefault.setOnClickListener {
            val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
        }

        // Microphone access is requested here, with request code 100, for the speech recognition
        // used by voice typing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 100)
        }
    }
}
