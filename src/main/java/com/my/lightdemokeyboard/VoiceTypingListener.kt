/*
 * Speech recognition callbacks for voice typing. The status text in rootView shows listening, then
 * processing, and the service's timeout is cancelled once speech begins. The first recognized
 * candidate is committed to the editor. Both results and any error close the voice UI through the
 * service.
 */
package com.my.lightdemokeyboard

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.widget.TextView

class VoiceTypingListener(
    private val rootView: View,
    private val service: LightDemoKeyboardService
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        rootView.findViewById<TextView>(R.id.voiceStatusText)?.text = "Listening..."
    }

    /**
     * Removing the timeout runnable from the service's deleteHandler keeps it from closing the
     * session while the user talks.
     */
    override fun onBeginningOfSpeech() {
        // We have started talking, safe to stop the timeout worker
        service.deleteHandler.removeCallbacks(service.voiceTimeoutRunnable)
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        rootView.findViewById<TextView>(R.id.voiceStatusText)?.text = "Processing..."
    }

    override fun onError(error: Int) {
        Log.e("LightDemoKeyboard", "Speech Error Code: $error")

        // Close the voice UI on any error
        service.stopVoiceTypingUI(rootView)
    }

    /**
     * The first candidate is committed with a trailing space so the next word is separated. With
     * no matches or no input connection nothing is typed, but the UI still closes.
     */
    override fun onResults(results: Bundle?) {
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        if (!matches.isNullOrEmpty()) {
            val bestMatch = matches[0]

            // INSERT THE TEXT
            val ic = service.currentInputConnection
            if (ic != null) {
                ic.commitText(bestMatch + " ", 1)
            }
        }

        // Close the voice UI once results arrive
        service.stopVoiceTypingUI(rootView)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        // Partial results are only logged
        val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        if (!matches.isNullOrEmpty()) {
            Log.d("LightDemoKeyboard", "Partial Result received")
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
