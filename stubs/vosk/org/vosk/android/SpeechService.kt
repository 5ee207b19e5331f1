// Stand-in for org.vosk.android.SpeechService from the vosk-android AAR, which no package registry
// here serves: the phone's microphone (AudioRecord, 16-bit mono PCM) feeding an org.vosk.Recognizer.
// It has only the members VoskCapture calls.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

/**
 * Reads the microphone on its own thread and hands each 0.2 s buffer to [recognizer]; results go
 * to the listener on the main looper. Throws [IOException] when the recorder cannot be set up
 * (for example the microphone is in use).
 */
class SpeechService @Throws(IOException::class) constructor(
    private val recognizer: Recognizer,
    sampleRate: Float,
) {
    private val rate = sampleRate.toInt()
    private val main = Handler(Looper.getMainLooper())
    private val samples = rate / 5
    private val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, samples * 2)
    private var thread: Thread? = null

    init {
        if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release()
            throw IOException("Failed to initialize recorder. Microphone might be already in use.")
        }
    }

    /** Listens until [stop]; false if already listening. */
    fun startListening(listener: RecognitionListener): Boolean = begin(listener, -1)

    /** Listens for at most [timeout] ms of audio, then calls onTimeout; false if already listening. */
    fun startListening(listener: RecognitionListener, timeout: Int): Boolean = begin(listener, timeout)

    private fun begin(listener: RecognitionListener, timeout: Int): Boolean {
        if (thread != null) return false
        thread = Thread { record(listener, timeout) }.also { it.start() }
        return true
    }

    /** Stops listening and waits for the reader thread; false if it was not listening. */
    fun stop(): Boolean {
        val t = thread ?: return false
        t.interrupt()
        try { t.join() } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        thread = null
        return true
    }

    /** Releases the microphone; the service cannot listen again. */
    fun shutdown() { recorder.release() }

    private fun record(listener: RecognitionListener, timeout: Int) {
        val buf = ShortArray(samples)
        var left = if (timeout < 0) Long.MAX_VALUE else timeout.toLong() * rate / 1000
        recorder.startRecording()
        if (recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop()
            main.post { listener.onError(IOException("Failed to start recording. Microphone might be already in use.")) }
            return
        }
        while (!Thread.interrupted() && left > 0) {
            val n = recorder.read(buf, 0, buf.size)
            if (n < 0) {
                recorder.stop()
                main.post { listener.onError(IOException("Microphone read failed ($n)")) }
                return
            }
            if (recognizer.acceptWaveForm(buf, n)) {
                val r = recognizer.result
                main.post { listener.onResult(r) }
            } else {
                val p = recognizer.partialResult
                main.post { listener.onPartialResult(p) }
            }
            left -= n
        }
        recorder.stop()
        if (left <= 0) main.post { listener.onTimeout() }
        else { val f = recognizer.finalResult; main.post { listener.onFinalResult(f) } }
    }
}
