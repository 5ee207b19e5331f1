package app.helm.voice

/** One speech-capture engine. */
interface SpeechCapture {
    /**
     * Stop must be safe to call even if start never ran.
     */
    fun start()
    fun stop()
}
