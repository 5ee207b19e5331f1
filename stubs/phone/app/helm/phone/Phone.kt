/*
 * Stand-in for the phone: starts Helm from its manifest under Robolectric (HelmApplication, then
 * MainActivity) and does only what a person and the device would do, driven by lines on standard
 * input. Everything the app shows and does is its own code.
 *
 *   tap <text>          tap the view showing <text> (or described by it); a dialog on top comes first
 *   hold <text>         long-press it
 *   type <hint> = <s>   type <s> into the field whose hint or label is <hint>
 *   say <line>          type <line> into Today's command bar and send it
 *   allow               grant the permissions the app asked for
 *   back                press Back
 *   show                print the visible text
 *   shot <file.png>     save a screenshot of the window
 *   wait [seconds]      let the app's background work settle (default 2)
 *   quit
 */
package app.helm.phone

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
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
    private lateinit var act: Activity
    private var lastToast: CharSequence? = null

    @Test
    fun run() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(1)
        println("Helm is running. Commands: tap, hold, type, say, allow, back, show, shot, wait, quit")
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
                    "allow" -> allow()
                    "back" -> dialog()?.dismiss() ?: act.onBackPressed()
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
            val toast = ShadowToast.getTextOfLatestToast()
            if (toast != null && toast != lastToast) println("toast: $toast")
            lastToast = toast
        }
    }

    private fun allow() {
        val shadow = shadowOf(act)
        val req = shadow.lastRequestedPermission ?: error("no permission was asked for")
        shadowOf(act.application).grantPermissions(*req.requestedPermissions)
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
