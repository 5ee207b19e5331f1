// Stand-in for org.vosk.android.RecognitionListener from the vosk-android AAR, which no package
// registry here serves. It declares only what VoskCapture implements; SpeechService calls every
// method on the main looper.
package org.vosk.android

/** Results of a [SpeechService]; hypotheses are Vosk JSON, `{"partial": …}` or `{"text": …}`. */
interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
