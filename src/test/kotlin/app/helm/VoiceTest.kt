/*
 * Drives the voice features end to end under Robolectric. The shadow speech recogniser is fed
 * partial and final results, and the test watches VoiceBus state, the shadow text-to-speech engine
 * and the Store for the effect. Each test starts from a fresh app with speech parts set up and the
 * microphone permission granted. The paths covered are the Speak button, the wake-word foreground
 * service, the You page's wake-word check, the offline model download that makes
 * SpeechCaptureFactory hand out VoskCapture, and the launcher shortcut. The last test checks
 * WakeMatcher's fuzzy matching directly.
 */
package app.helm

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import app.helm.core.WakeMatcher
import app.helm.data.Store
import app.helm.phone.heard
import app.helm.phone.press
import app.helm.phone.speechParts
import app.helm.phone.visibleText
import app.helm.voice.AndroidCapture
import app.helm.voice.Callbacks
import app.helm.voice.SpeechCaptureFactory
import app.helm.voice.VoiceBus
import app.helm.voice.VoicePhase
import app.helm.voice.VoskCapture
import app.helm.voice.VoskModel
import app.helm.voice.WakeWordService
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private lateinit var app: HelmApplication

    /** The phone has a speech recogniser, a ready text-to-speech engine and the microphone granted. */
    @Before fun setUp() {
        app = freshApp()
        speechParts(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Both helpers read whichever instance was created last, so after a capture restarts they
     * point at the new recogniser or engine, not one a test held earlier.
     */
    private fun recogniser() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * This is null when nothing has been spoken since the last clearLastSpokenText, which the
     * second half of the mic test relies on.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun micListensSubmitsWhatWasHeardAndSpeaksTheReply() {
        signUp()
        val act = launch()
        press(act, "Speak")
        // Pressing Speak starts a capture at once, so the phase is LISTENING before any result
        // arrives.
        assertEquals(VoicePhase.LISTENING, VoiceBus.state.value.phase)
        // A partial result only updates the shown partial text; nothing is submitted until
        // triggerOnResults.
        recogniser().triggerOnPartialResults(heard("take a note"))
        assertEquals("take a note", VoiceBus.state.value.partial)
        // The final text is submitted as a command: the "take a note" prefix is dropped and the
        // body capitalised, giving "Call the bank about the loan".
        recogniser().triggerOnResults(heard("take a note call the bank about the loan"))
        // The spoken reply and the return to OFF come later, so both are waited for rather than
        // asserted straight away.
        await("the spoken reply") { spoken() == "Noted." }
        await("back to idle") { VoiceBus.state.value.phase == VoicePhase.OFF }
        assertTrue(Store.current.notes.any { it.text == "Call the bank about the loan" })

        // With "speak replies" off the answer is only shown.
        press(act, "You and settings")
        press(act, "Speak replies")
        assertFalse(Store.current.profile.speakReplies)
        act.onBackPressed()
        // Clearing the last spoken text means the null check below proves this second reply was
        // not spoken, rather than passing or failing on the first one.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText()
        press(act, "Speak")
        recogniser().triggerOnResults(heard("idea a podcast for founders"))
        // With nothing spoken to wait on, the test waits for the idea note and the OFF phase
        // together.
        await("the reply") { Store.current.notes.any { it.kind == "idea" } && VoiceBus.state.value.phase == VoicePhase.OFF }
        assertNull(spoken())
    }

    @Test
    fun wakeWordServiceHandsTheMatchedPhraseToACommandCapture() {
        signUp()
        // create() and startCommand(0, 1) run the service lifecycle as the system would; the
        // service must then report itself running both statically and on VoiceBus.
        val svc = Robolectric.buildService(WakeWordService::class.java).create().startCommand(0, 1)
        assertTrue(WakeWordService.running && VoiceBus.state.value.wakeServiceRunning)
        assertEquals("Helm is listening",
            shadowOf(svc.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val wake = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // A partial result is enough to trigger the wake word; idling the main looper for 300 ms
        // lets the handover to a command capture happen.
        shadowOf(wake).triggerOnPartialResults(heard("hey helm"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The command capture uses a new recogniser, and the wake-word recogniser is destroyed
        // rather than left listening alongside it.
        val command = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotSame(wake, command)
        assertTrue(shadowOf(wake).isDestroyed)
        assertEquals(VoicePhase.LISTENING, VoiceBus.state.value.phase)

        shadowOf(command).triggerOnResults(heard("take a note book the venue"))
        // After the command is handled the service goes back to WAITING_FOR_WAKE with yet another
        // recogniser, so the identity check makes sure the command one is not reused.
        await("listening for the wake word again") {
            VoiceBus.state.value.phase == VoicePhase.WAITING_FOR_WAKE && ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== command
        }
        assertTrue(Store.current.notes.any { it.text == "Book the venue" })
        // Destroying the service must clear both the static flag and the bus state.
        svc.destroy()
        assertFalse(WakeWordService.running || VoiceBus.state.value.wakeServiceRunning)
    }

    @Test
    fun youPageTestsTheWakeWord() {
        signUp()
        val act = launch()
        press(act, "You and settings")
        // The check takes one final result and compares it with the wake phrase: "hey helm"
        // passes, while "hey team" is reported as no match, the same case WakeMatcher rejects
        // below.
        press(act, "Test it")
        assertTrue(visibleText(act).contains("Say “hey helm” now…"))
        recogniser().triggerOnResults(heard("hey helm"))
        assertTrue(visibleText(act).contains("Heard “hey helm”. That works."))
        press(act, "Test it")
        recogniser().triggerOnResults(heard("hey team"))
        assertTrue(visibleText(act).contains("Heard “hey team”, which doesn't match. Say it more clearly, or pick a different word."))
    }

    @Test
    fun downloadsTheOfflineModelShowingProgressAndFailureThenCapturesUseIt() {
        // The archive served as the model holds two entries under model/, each 400 bytes long.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                for (name in listOf("model/am/final.mdl", "model/conf/model.conf")) {
                    z.putNextEntry(ZipEntry(name)); z.write(ByteArray(400) { it.toByte() }); z.closeEntry()
                }
            }
        }.toByteArray()
        // The latch holds the server halfway through the body, so a progress percentage strictly
        // between 1 and 99 can be seen before the download ends.
        val gate = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back through http.address.port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Half the model, then the rest once the test has seen the progress.
        http.createContext("/model.zip") { ex ->
            ex.sendResponseHeaders(200, zip.size.toLong())
            ex.responseBody.use { out ->
                out.write(zip, 0, zip.size / 2); out.flush()
                // The wait is capped at 10 seconds, so the handler still finishes if the gate is
                // never released.
                gate.await(10, TimeUnit.SECONDS)
                out.write(zip, zip.size / 2, zip.size - zip.size / 2)
            }
        }
        // A 404 with length -1 sends no body, leaving the failure path only the status to report.
        http.createContext("/gone.zip") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        http.start()
        // VoskModel.url is shared state, so the original value is restored in finally and later
        // tests are unaffected.
        val original = VoskModel.url
        try {
            signUp()
            val act = launch()
            press(act, "You and settings")
            assertTrue(visibleText(act).contains("Needs the offline voice model (36 MB, one time)."))
            VoskModel.url = "http://127.0.0.1:${http.address.port}/gone.zip"
            press(act, "Download voice model")
            await("the failure") { visibleText(act).contains("Download failed: the server answered 404") }

            VoskModel.url = "http://127.0.0.1:${http.address.port}/model.zip"
            press(act, "Download voice model")
            val progress = Regex("Downloading voice model… (\\d+)%")
            // For example, after half the archive the screen might show 50%; 0 or 100 would not
            // prove that a download was in progress.
            await("progress") { visibleText(act).any { t -> progress.matchEntire(t)?.groupValues?.get(1)?.toInt() in 1..99 } }
            // Releasing the gate sends the second half; the model counts as installed once the
            // wake-word switch shows as available but off.
            gate.countDown()
            await("the model") { visibleText(act).contains("Off. Turn on to wake Helm hands-free.") }
            assertEquals(VoskModel.Status.Ready, VoskModel.status.value)
            // With the model ready, a continuous capture or one that prefers offline gets
            // VoskCapture, while a one-shot capture without that preference still gets
            // AndroidCapture.
            assertTrue(SpeechCaptureFactory.create(act, continuous = false, Callbacks(), preferOffline = true) is VoskCapture)
            assertTrue(SpeechCaptureFactory.create(act, continuous = true, Callbacks()) is VoskCapture)
            assertTrue(SpeechCaptureFactory.create(act, continuous = false, Callbacks()) is AndroidCapture)
        } finally {
            // Counting down again does nothing after success, and it frees a handler thread still
            // blocked if an assertion failed earlier.
            gate.countDown()
            VoskModel.url = original
            http.stop(0)
        }
    }

    @Test
    fun listenShortcutOpensTheAppListening() {
        signUp()
        // The intent of the "listen" shortcut, as the launcher builds it from res/xml/shortcuts.xml.
        val xml = app.resources.getXml(R.xml.shortcuts)
        // Advances the parser to the first <intent> start tag in the shortcuts file.
        while (!(xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")) xml.next()
        // The attributes are written as android:action and so on, so they are looked up in the
        // Android namespace.
        val ns = "http://schemas.android.com/apk/res/android"
        val shortcut = Intent(xml.getAttributeValue(ns, "action"))
            .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
        // The activity is started with that intent, and idling 400 ms lets it begin listening
        // before the phase is checked.
        Robolectric.buildActivity(MainActivity::class.java, shortcut).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(VoicePhase.LISTENING, VoiceBus.state.value.phase)
        recogniser().triggerOnResults(heard("take a note pick up the keys"))
        await("the note") { Store.current.notes.any { it.text == "Pick up the keys" } }
    }

    @Test
    fun wakeMatcherToleratesSlipsButNotOtherWords() {
        // Case, punctuation, surrounding spaces and text after the phrase are ignored, and one
        // wrong letter ("Halm") still matches.
        assertTrue(WakeMatcher.matches("Hey Halm, what's next?", " Hey Helm "))
        // Spaces inside the phrase do not matter on either side, and the phrase may follow other
        // words.
        assertTrue(WakeMatcher.matches("ok heyhelm", "hey helm"))
        assertTrue(WakeMatcher.matches("hey friday", "heyfriday"))
        // A different word, a swapped word order and an empty line are all rejected.
        assertFalse(WakeMatcher.matches("hey team", "hey helm"))
        assertFalse(WakeMatcher.matches("helm hey", "hey helm"))
        assertFalse(WakeMatcher.matches("", "hey helm"))
        // Turning kitten into sitting takes three edits: k to s, e to i and an added g. From an
        // empty string the distance is the other string's length.
        assertEquals(3, WakeMatcher.levenshtein("kitten", "sitting"))
        assertEquals(4, WakeMatcher.levenshtein("", "helm"))
        assertEquals(0, WakeMatcher.levenshtein("helm", "helm"))
    }
}
