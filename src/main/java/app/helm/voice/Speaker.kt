/*
 * One shared text-to-speech engine is created by init, and its setup callback picks the voice,
 * registers a progress listener and replays any speak calls made before it was ready. speak then
 * queues, skips or hands text to the engine under a fresh id. It keeps onDone in callbacks until
 * the listener removes and runs it on completion or error.
 */
package app.helm.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * Text-to-speech. Prefers the en-IN voice, falls back to US English. Callers may
 * give an [onDone] that runs after the utterance finishes.
 */
object Speaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private val pending = ArrayDeque<Pair<String, (() -> Unit)?>>()
    // Filled on the main thread and emptied on the engine's thread.
    private val callbacks = ConcurrentHashMap<String, () -> Unit>()

    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            val t = tts ?: return@TextToSpeech
            val india = Locale("en", "IN")
            // A result of zero or more means the language is usable at some level.
            t.language = if (t.isLanguageAvailable(india) >= TextToSpeech.LANG_AVAILABLE) india else Locale.US
            t.setSpeechRate(1.05f)
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { utteranceId?.let { callbacks.remove(it)?.invoke() } }
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { utteranceId?.let { callbacks.remove(it)?.invoke() } }
            })
            ready = true
            while (pending.isNotEmpty()) { val (text, cb) = pending.removeFirst(); speak(text, cb) }
        }
    }

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        val t = tts
        if (t == null || !ready) {
            // With no engine onDone runs at once, but before setup finishes the call waits in
            // pending.
            if (t == null) { onDone?.invoke() } else pending.addLast(text to onDone)
            return
        }
        val id = "u" + System.nanoTime()
        if (onDone != null) callbacks[id] = onDone
        // QUEUE_FLUSH drops whatever is playing or queued.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    fun stop() { tts?.stop() }
}
