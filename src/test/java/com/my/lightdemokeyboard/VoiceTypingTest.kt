/*
 * Tests voice typing with Robolectric's shadow speech recogniser. startVoice grants the microphone
 * permission, opens the keyboard and presses the voice button. After that, the most recently
 * created recogniser receives fake callbacks. Each test checks the status text, what was typed and
 * whether the voice bar closed.
 */
package com.my.lightdemokeyboard

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceTypingTest : KeyboardHarness() {

    /**
     * A getter, so it follows the recogniser created by the latest button press.
     */
    private val recogniser get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun startVoice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        view<View>(R.id.voiceButton).performClick()
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.voice_container).visibility)
        assertEquals(View.GONE, view<View>(R.id.voiceButton).visibility)
    }

    @Test
    fun withoutPermissionOpensSettings() {
        // No permission is granted here, so the button starts MainActivity instead of listening.
        open()
        view<View>(R.id.voiceButton).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity())
        assertEquals(View.GONE, view<View>(R.id.voice_container).visibility)
    }

    @Test
    fun bestResultIsTypedAndBarCloses() {
        startVoice()
        val status = view<TextView>(R.id.voiceStatusText)
        recogniser.triggerOnReadyForSpeech(Bundle())
        assertEquals("Listening...", status.text)
        recogniser.triggerOnEndOfSpeech()
        assertEquals("Processing...", status.text)
        val results = Bundle()
        // Only the first result is typed, followed by a space.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world", "yellow"))
        recogniser.triggerOnResults(results)
        idle()
        assertEquals("hello world ", text)
        assertEquals(View.GONE, view<View>(R.id.voice_container).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.voiceButton).visibility)
    }

    @Test
    fun errorClosesBarAndTypesNothing() {
        startVoice()
        // An error types nothing and closes the bar.
        recogniser.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertEquals("", text)
        assertEquals(View.GONE, view<View>(R.id.voice_container).visibility)
    }

    @Test
    fun silenceClosesBarAfterThreeSeconds() {
        startVoice()
        // With no callbacks at all, 3000 ms of looper time closes the bar.
        idle(3000)
        assertEquals(View.GONE, view<View>(R.id.voice_container).visibility)
    }
}
