/*
 * Stand-in for the phone: starts Helm from its manifest under Robolectric (HelmApplication, then
 * MainActivity) and does only what a person and the device would do, driven by lines on standard
 * input. Everything the app shows and does is its own code. The phone has a speech recogniser and
 * a text-to-speech engine that finishes each line (printed as "spoke: …"); it runs the services the
 * app starts, and prints each activity the app asks it to start ("started: …").
 *
 *   tap <text>          tap the view showing <text> (or described by it); a dialog on top comes first
 *   hold <text>         long-press it
 *   type <hint> = <s>   type <s> into the field whose hint or label is <hint>
 *   say <line>          type <line> into Today's command bar and send it
 *   hear <words>        the recogniser the app listens with hears <words>: a partial result, then the final one
 *   allow               grant the permissions the app asked for
 *   back                press Back
 *   home, open          leave the app, and come back to it
 *   screenlock          give the phone a secure screen lock
 *   unlock [no]         the device-credential screen the app opened answers OK (or is cancelled)
 *   show                print the visible text
 *   shot <file.png>     save a screenshot of the window
 *   wait [seconds]      let the app's background work settle (default 2)
 *   quit
 */
package app.helm.phone

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.KeyguardManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import app.helm.CommandBar
import app.helm.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(Phone::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs what the app posted to the main thread, letting [seconds] of clock time pass. */
fun settle(seconds: Int) {
    val main = shadowOf(Looper.getMainLooper())
    main.idle()
    repeat(seconds * 10) {
        Thread.sleep(100)
        main.idleFor(Duration.ofMillis(100))
    }
}

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The views on screen, the dialog on top first. */
fun screen(act: Activity): List<View> =
    (dialog()?.window?.decorView?.let { all(it) } ?: emptyList()) + all(act.window.decorView)

private fun all(v: View): List<View> =
    if (!v.isShown) emptyList()
    else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

private fun label(v: View) = ((v as? TextView)?.text?.toString()).orEmpty()

/**
 * Taps (or long-presses) the view showing [what], or described by it, or the nearest one around it
 * that takes the tap; whole matches come before partial ones.
 */
fun press(act: Activity, what: String, long: Boolean = false) {
    val views = screen(act)
    val takes = { v: View -> if (long) v.isLongClickable else v.isClickable }
    val whole = views.filter { label(it).equals(what, true) || it.contentDescription?.toString().equals(what, true) }
    val part = views.filter { label(it).contains(what, true) || it.contentDescription?.contains(what, true) == true }
    if (part.isEmpty()) error("nothing shows \"$what\"")
    for (shows in listOf(whole, part)) {
        shows.firstOrNull(takes)?.let { if (long) it.performLongClick() else it.performClick(); return }
        for (v in shows) {
            var target: View? = v
            while (target != null && !takes(target)) {
                val p = target.parent
                if (p is AbsListView) { p.performItemClick(target, p.indexOfChild(target) + p.firstVisiblePosition, 0); return }
                target = p as? View
            }
            if (target != null) { if (long) target.performLongClick() else target.performClick(); return }
        }
    }
    error("\"$what\" can't be tapped")
}

/** A field by its hint, or by the label shown above it. */
fun field(act: Activity, name: String): EditText {
    val views = screen(act)
    views.filterIsInstance<EditText>().firstOrNull { it.hint?.toString().equals(name, true) }?.let { return it }
    val at = views.indexOfFirst { it !is EditText && label(it).equals(name, true) }
    if (at >= 0) views.drop(at).filterIsInstance<EditText>().firstOrNull()?.let { return it }
    error("no field \"$name\"")
}

/** Types [line] into Today's command bar and sends it. */
fun say(act: Activity, line: String) {
    val bar = screen(act).filterIsInstance<CommandBar>().firstOrNull() ?: error("the command bar is not on screen")
    bar.input.setText(line)
    bar.input.onEditorAction(EditorInfo.IME_ACTION_SEND)
}

/** The phone's speech parts: a speech recogniser, and a text-to-speech engine that is ready. */
fun speechParts(app: Application) {
    val recogniser = ComponentName("com.example.speech", "com.example.speech.Recogniser")
    shadowOf(app.packageManager).addServiceIfNotPresent(recogniser)
    shadowOf(app.packageManager).addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    // The engine reports ready at once; a real TextToSpeech calls onInit later and can report
    // failure.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

/** What a recogniser hands the app when it hears [words]. */
fun heard(words: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }

/** The visible text, a line a view. */
fun visibleText(act: Activity): List<String> = screen(act).mapNotNull { v ->
    val d = v.contentDescription?.toString().orEmpty()
    when {
        v is EditText -> "[${v.hint ?: ""}: ${v.text}]"
        v is TextView && v.text.isNotBlank() -> v.text.toString()
        d.isNotBlank() && v.isClickable -> "($d)"
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-hdpi")
class Phone {
    private lateinit var lifecycle: ActivityController<MainActivity>
    private lateinit var act: Activity
    private var lastToast: CharSequence? = null
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var asked: ShadowActivity.IntentForResult? = null
    private var spokenLines = 0

    @Test
    fun run() {
        speechParts(RuntimeEnvironment.getApplication())
        lifecycle = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = lifecycle.get()
        settle(1)
        println("Helm is running. Commands: tap, hold, type, say, hear, allow, back, home, open, screenlock, unlock, " +
            "show, shot, wait, quit")
        for (raw in generateSequence { readLine() }) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            try {
                when (cmd) {
                    "tap" -> press(act, arg)
                    "hold" -> press(act, arg, long = true)
                    "type" -> {
                        val (hint, value) = arg.split('=', limit = 2).map { it.trim() }
                        field(act, hint).setText(value)
                    }
                    "say" -> say(act, arg)
                    "hear" -> hear(arg)
                    "allow" -> allow()
                    "back" -> dialog()?.dismiss() ?: act.onBackPressed()
                    "home" -> lifecycle.pause().stop()
                    "open" -> lifecycle.restart().resume()
                    "screenlock" -> shadowOf(act.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
                    "unlock" -> unlock(arg != "no")
                    "show" -> visibleText(act).forEach(::println)
                    "shot" -> shot(File(arg.ifEmpty { "helm.png" }))
                    "wait" -> settle(arg.toIntOrNull() ?: 2)
                    "quit" -> break
                    else -> println("? $cmd")
                }
            } catch (e: Exception) {
                println("! ${e.message}")
            }
            settle(0)
            device()
            val toast = ShadowToast.getTextOfLatestToast()
            if (toast != null && toast != lastToast) println("toast: $toast")
            lastToast = toast
        }
    }

    /** The recogniser the app listens with: the newest, while it is neither destroyed nor done with its result. */
    private fun listening(): ShadowSpeechRecognizer? = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        ?.let { shadowOf(it) }?.takeIf { !it.isDestroyed && it.lastRecognizerIntent != null }

    private fun hear(words: String) {
        (listening() ?: error("the app is not listening")).triggerOnPartialResults(heard(words))
        settle(1)
        val last = listening() ?: error("the app stopped listening")
        // Like a real recogniser, it is done after its result until the app starts it listening again.
        val state = ShadowSpeechRecognizer::class.java.getDeclaredMethod("getState").apply { isAccessible = true }.invoke(last)
        state.javaClass.getDeclaredField("recognizerIntent").apply { isAccessible = true }.set(state, null)
        last.triggerOnResults(heard(words))
        settle(1)
    }

    private fun unlock(ok: Boolean) {
        val ask = asked ?: error("the app has not asked for the screen lock")
        asked = null
        // No credential screen is shown; the result goes straight to the activity, with no data.
        shadowOf(act).callOnActivityResult(ask.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /**
     * The phone's part after each line: runs the services the app started and ends those it
     * stopped, prints the activities it asked to start and what the text-to-speech engine spoke.
     */
    private fun device() {
        val app = shadowOf(act.application)
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        generateSequence { app.nextStartedService }.forEach { i ->
            @Suppress("UNCHECKED_CAST") val type = Class.forName(i.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, i).create() }.withIntent(i).startCommand(0, ++startId)
        }
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        generateSequence { shadowOf(act).nextStartedActivityForResult }.toList()
            .firstOrNull { it.intent.action == KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL }?.let { asked = it }
        for (started in generateSequence { shadowOf(act).nextStartedActivity }.toList().asReversed()) {
            val chooser = started.action == Intent.ACTION_CHOOSER
            val i = if (chooser) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
            val what = i.data ?: i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: i.getStringExtra(Intent.EXTRA_TEXT)
            println("started: " + listOfNotNull(if (chooser) "chooser for" else null, i.action, i.type, what).joinToString(" "))
        }
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        spoken.drop(spokenLines).forEach { println("spoke: $it") }
        spokenLines = spoken.size
    }

    private fun allow() {
        val shadow = shadowOf(act)
        val req = shadow.lastRequestedPermission ?: error("no permission was asked for")
        shadowOf(act.application).grantPermissions(*req.requestedPermissions)
        // Each result is 0, PackageManager.PERMISSION_GRANTED, so every permission asked for is
        // granted, with no prompt the user could deny.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size))
    }

    private fun shot(file: File) {
        val root = dialog()?.window?.decorView ?: act.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
