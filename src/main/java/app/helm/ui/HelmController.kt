package app.helm.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.helm.data.Assistant
import app.helm.data.Reply
import app.helm.data.Store
import app.helm.voice.Callbacks
import app.helm.voice.Speaker
import app.helm.voice.SpeechCapture
import app.helm.voice.SpeechCaptureFactory
import app.helm.voice.VoiceBus
import app.helm.voice.VoicePhase
import app.helm.voice.WakeWordService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the Helm conversation as plain, process-wide state: push-to-talk capture,
 * typed or spoken commands, and continuous meeting note-taking.
 *
 * The listening engine is a [SpeechCapture] built by [SpeechCaptureFactory]; progress is
 * published through [VoiceBus].
 */
object HelmController {

    /** The assistant's latest reply. */
    val reply = Assistant.last

    private var capture: SpeechCapture? = null
    private val main = Handler(Looper.getMainLooper())

    /** Live partial transcript during a meeting — drives the overlay's caption. Cleared on final. */
    private val _meetingLive = MutableStateFlow("")
    val meetingLive: StateFlow<String> = _meetingLive.asStateFlow()

    /** The continuous meeting recogniser (null while no meeting is capturing). */
    private var meetingCapture: SpeechCapture? = null

    /** Clear the currently shown reply. */
    fun dismissReply() { Assistant.post(null) }

    /**
     * Push-to-talk: start the recogniser, and on the final result submit it to [Assistant],
     * speaking the reply. A second call while listening cancels instead.
     */
    fun listen(context: Context) {
        // A second push-to-talk press while a capture is live acts as a toggle and cancels rather
        // than stacking a recogniser.
        if (capture != null) { cancel(context); return }
        Speaker.stop()
        WakeWordService.suspend(context)      // one recogniser at a time
        VoiceBus.set(VoicePhase.LISTENING, "")
        val speech = SpeechCaptureFactory.create(context, continuous = false, Callbacks(
            onPartial = { t -> VoiceBus.partial(t) },
            onFinal = { t ->
                capture?.stop(); capture = null; submit(context, t, spoken = true)
            },
            onError = { capture = null; if (VoiceBus.state.value.phase == VoicePhase.LISTENING) idle(context) },
            onReply = { r -> Assistant.post(Reply(r, ok = false)) },
        ))
        // With no recogniser available the reply explains why and the state settles back to idle,
        // so the phase never stays LISTENING.
        if (speech == null) {
            Assistant.post(Reply("This phone has no speech recogniser. Download the offline voice model in You → Voice, or type your command.", ok = false))
            idle(context); return
        }
        capture = speech
        // While the wake word service is running, give it a moment to release the microphone
        // before starting; the start is skipped if this capture was replaced meanwhile.
        if (WakeWordService.running) main.postDelayed({ if (capture === speech) speech.start() }, 300)
        else speech.start()
    }

    fun cancel(context: Context) { capture?.stop(); capture = null; idle(context) }

    /**
     * Run a typed-or-spoken command. [spoken] says whether to voice the reply (per the profile);
     * [done] receives the reply.
     */
    fun submit(context: Context, text: String, spoken: Boolean = false, done: (Reply) -> Unit = {}) {
        // Blank text is dropped before any phase change, so an empty final result leaves VoiceBus
        // untouched.
        if (text.isBlank()) return
        VoiceBus.heard(text)
        VoiceBus.set(VoicePhase.THINKING, text)
        Assistant.handleAsync(text = text) { r ->
            done(r)
            if (spoken && Store.current.profile.speakReplies) {
                VoiceBus.set(VoicePhase.SPEAKING, r.text)
                // The speech completion may arrive off the main thread, so idle is posted to the
                // main handler.
                Speaker.speak(r.text) { main.post { idle(context) } }
            } else idle(context)
        }
    }

    /** Reverse the most recent task. */
    fun undo(context: Context) { submit(context, "undo") }

    /** Settle into the wake-word waiting state, or off if the wake word isn't running. */
    private fun idle(context: Context) {
        // Called after every reply, cancel and spoken answer; when a meeting capture is live the
        // phase still changes but the wake word stays suspended.
        VoiceBus.set(if (WakeWordService.running) VoicePhase.WAITING_FOR_WAKE else VoicePhase.OFF, "")
        // While a meeting holds the mic, don't resume the wake word underneath it.
        if (meetingCapture == null) WakeWordService.resume(context)
    }

    /**
     * Hand the microphone to a continuous [SpeechCapture] for meeting note-taking. Suspends
     * the wake word and routes each utterance: if it begins with a command phrase
     * ("action item …" / "decision …" / "note …" / "end meeting" …) to [Assistant],
     * otherwise to [Assistant.appendTranscript].
     */
    fun resumeMeetingCapture(context: Context) {
        // Does nothing when a meeting capture already exists or no meeting is stored, so repeated
        // calls never open a second recogniser.
        if (meetingCapture != null || Store.current.meeting == null) return
        // Any push-to-talk capture is dropped first so the meeting recogniser is the only one
        // holding the microphone.
        capture?.stop(); capture = null
        WakeWordService.suspend(context)
        val speech = SpeechCaptureFactory.create(context, continuous = true, Callbacks(
            // Show the live words in the overlay caption.
            onPartial = { t -> _meetingLive.value = t },
            onFinal = { t ->
                _meetingLive.value = ""
                val low = t.trim().lowercase()
                val isCommand = listOf("action item", "action point", "decision", "we decided", "note", "highlight",
                    "end meeting", "stop meeting", "end the meeting")
                    .any { low.startsWith(it) }
                if (isCommand) Assistant.handleAsync(t) {
                    // The meeting is gone once it has been ended.
                    if (Store.current.meeting == null) stopMeetingCapture(context)
                }
                else Assistant.appendTranscript(t)
            },
            onError = { meetingCapture = null },
            onReply = { r -> _meetingLive.value = r },
        ))
        // Unlike listen, a failure here leaves VoiceBus alone, because the wake word stays
        // suspended and no phase was set.
        if (speech == null) {
            Assistant.post(Reply("No speech recogniser available for meeting notes. You can still add marks by typing.", ok = false))
            return
        }
        meetingCapture = speech
        // As with the one-shot capture, let the wake word release the mic first.
        if (WakeWordService.running) main.postDelayed({ if (meetingCapture === speech) speech.start() }, 300)
        else speech.start()
    }

    /** Stop the continuous meeting recogniser and hand the mic back to the wake word. */
    fun stopMeetingCapture(context: Context) {
        // Clearing meetingCapture before idle lets idle resume the wake word.
        meetingCapture?.stop(); meetingCapture = null
        _meetingLive.value = ""
        idle(context)
    }

    /** End the running meeting — stop capture and submit "end meeting". */
    fun endMeeting(context: Context) {
        // Capture stops before "end meeting" is submitted, so the command's own spoken echo cannot
        // be recorded as transcript.
        stopMeetingCapture(context)
        // Skipped when the meeting is already gone, which avoids sending "end meeting" twice.
        if (Store.current.meeting != null) submit(context, "end meeting")
    }

    /** Capture a mark (note/action/decision) into the running meeting. */
    fun markMeeting(context: Context, kind: String, text: String) {
        if (text.isBlank()) return
        // Any kind other than "action" or "decision" becomes a note; the prefixes match the
        // command phrases the meeting capture recognises.
        val intent = when (kind) {
            "action" -> "action item $text"
            "decision" -> "decision $text"
            else -> "note $text"
        }
        submit(context, intent)
    }
}
