/*
 * Wraps the platform recogniser as a SpeechCapture, where start builds a fresh recogniser and
 * listener and stop tears it down. Mic level goes to VoiceBus, and partial text, final text,
 * errors and session end go to cb. The active flag is shared by the listener, restart and stop, so
 * clearing it in stop keeps a pending restart from reopening the recogniser.
 */
package app.helm.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Speech capture through Android's built-in [SpeechRecognizer]. In continuous mode
 * the recogniser is restarted after each result and after recoverable errors.
 */
class AndroidCapture(
    private val context: Context,
    private val continuous: Boolean,
    private val cb: Callbacks,
) : SpeechCapture {

    private val main = Handler(Looper.getMainLooper())
    private var sr: SpeechRecognizer? = null
    private var active = false

    /**
     * Built once and reused by every startListening call, restarts included. Continuous mode asks
     * for 2500 ms of silence before speech counts as complete.
     */
    private val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        if (continuous) {
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
        }
    }

    override fun start() {
        active = true
        val s = SpeechRecognizer.createSpeechRecognizer(context)
        sr = s
        s.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // Maps rmsdB into 0..1: -2 gives 0, 4 gives 0.5, and 10 or above gives 1.
                VoiceBus.level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onPartialResults(partialResults: Bundle?) {
                val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                if (t.isNotBlank()) cb.onPartial(t)
            }

            override fun onResults(results: Bundle?) {
                VoiceBus.level(0f)
                val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                if (t.isNotBlank()) cb.onFinal(t)
                // Single-shot sessions end after the first result, even a blank one. Continuous
                // ones keep listening until stop clears active.
                if (continuous && active) restart() else { active = false; cb.onEnd() }
            }

            override fun onError(error: Int) {
                VoiceBus.level(0f)
                // Only no-match and speech timeout are recoverable. In single-shot mode they end
                // the session with no error message.
                val recoverable = error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                if (continuous && active && recoverable) { restart(); return }
                if (!recoverable) cb.onError(describe(error))
                // Other errors are reported, and continuous mode still restarts unless the error
                // is missing permission or a client error.
                if (continuous && active &&
                    error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS &&
                    error != SpeechRecognizer.ERROR_CLIENT) {
                    restart()
                } else { active = false; cb.onEnd() }
            }
        })
        s.startListening(intent)
    }

    private fun restart() {
        // Runs 150 ms later on the main thread, and rechecking active there drops restarts that
        // stop overtook. Failures are swallowed.
        main.postDelayed({ if (active) runCatching { sr?.cancel(); sr?.startListening(intent) } }, 150)
    }

    override fun stop() {
        active = false
        // Exceptions are swallowed so that sr and the level are still reset.
        runCatching { sr?.stopListening(); sr?.destroy() }
        sr = null
        VoiceBus.level(0f)
    }

    /**
     * Codes not listed share the generic message.
     */
    private fun describe(code: Int) = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> "Microphone problem."
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "No connection for speech recognition. Try again or type instead."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is off."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "The recogniser is busy. Try again in a second."
        else -> "Didn't catch that."
    }
}
