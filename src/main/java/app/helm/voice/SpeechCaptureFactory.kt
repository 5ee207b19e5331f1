package app.helm.voice

import android.content.Context
import android.speech.SpeechRecognizer

object SpeechCaptureFactory {
    /**
     * Pick the engine for a capture session.
     *
     * - **Continuous** or [preferOffline]: Vosk when its model is ready.
     * - Otherwise the platform recogniser if available, then Vosk if its model is
     *   ready, else null.
     */
    fun create(context: Context, continuous: Boolean, cb: Callbacks, preferOffline: Boolean = false): SpeechCapture? {
        // The model status is refreshed first, so a model that has just finished loading is seen
        // now.
        VoskModel.refresh(context)
        val voskReady = VoskModel.status.value == VoskModel.Status.Ready
        val useVosk = continuous || preferOffline
        return when {
            useVosk && voskReady -> VoskCapture(context, continuous, cb)
            // Continuous or offline requests fall back to the platform recogniser when the Vosk
            // model is not ready.
            SpeechRecognizer.isRecognitionAvailable(context) -> AndroidCapture(context, continuous, cb)
            // Null means no engine at all, and callers must handle that case.
            voskReady -> VoskCapture(context, continuous, cb)
            else -> null
        }
    }
}
