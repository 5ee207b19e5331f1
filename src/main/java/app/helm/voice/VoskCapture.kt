package app.helm.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Offline speech-to-text via Vosk. Recognition runs off the main thread; every
 * Callbacks call is posted to main via Handler. Vosk SpeechService must be stopped (or
 * shutdown) before listening can restart, and it can throw if the mic is busy — guarded.
 */
// continuous=false listens for a single utterance with a 10 s timeout; true keeps listening.
class VoskCapture(
    private val context: Context,
    private val continuous: Boolean,
    private val cb: Callbacks,
) : SpeechCapture {

    private var rec: Recognizer? = null
    private var service: SpeechService? = null
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    override fun start() {
        // Model loading and recognizer setup run on the single worker thread, so repeated start
        // calls queue in order.
        worker.execute {
            val model = VoskModel.load(context)
            if (model == null) {
                // A missing model still ends the session so callers leave the listening state.
                main.post { cb.onError("Voice model not downloaded"); cb.onEnd() }
                return@execute
            }
            try {
                // Recognizer and SpeechService must use the same sample rate, here 16000 Hz.
                val r = Recognizer(model, 16000.0f)
                rec = r
                val svc = SpeechService(r, 16000.0f)
                service = svc
                val listener = object : RecognitionListener {
                    override fun onPartialResult(hypothesis: String?) {
                        val t = field(hypothesis, "partial")
                        // Blank partials are dropped so the UI does not flicker to empty text.
                        if (t.isNotBlank()) main.post { cb.onPartial(t) }
                    }
                    override fun onResult(hypothesis: String?) {
                        val text = field(hypothesis, "text")
                        main.post {
                            if (text.isNotBlank()) cb.onFinal(text)
                            // One-shot mode ends after the first non-blank utterance.
                            if (!continuous && text.isNotBlank()) { stop(); cb.onEnd() }
                        }
                    }
                    override fun onFinalResult(hypothesis: String?) {}
                    override fun onError(exception: Exception?) {
                        main.post { cb.onError(exception?.message ?: "error"); cb.onEnd() }
                    }
                    // The timeout only fires in one-shot mode, after 10_000 ms.
                    override fun onTimeout() { main.post { stop(); cb.onEnd() } }
                }
                if (continuous) {
                    svc.startListening(listener)
                } else {
                    svc.startListening(listener, 10_000)
                }
            } catch (e: Exception) {
                main.post { cb.onError(e.message ?: "microphone busy"); cb.onEnd() }
            }
        }
    }

    /**
     * Malformed or null hypothesis JSON yields an empty string instead of throwing.
     */
    private fun field(json: String?, key: String): String = try {
        JSONObject(json ?: "{}").optString(key)
    } catch (_: Throwable) { "" }

    override fun stop() {
        // Errors are ignored so stop can be called repeatedly, including after shutdown. The
        // release runs on the worker after a start still queued or running there, so a service
        // that start goes on to make is released too; then the worker thread ends.
        runCatching { worker.execute {
            runCatching { service?.stop(); service?.shutdown() }
            service = null
            runCatching { rec?.close() }
            rec = null
        } }
        worker.shutdown()
    }
}
