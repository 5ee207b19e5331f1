/*
 * Runs the live meeting screen, which shows a title, a running timer, a scrolling list of marks
 * and transcript lines, a box for adding marks by hand, and a button that ends the meeting. A
 * main-looper Handler re-posts the timer tick every second from start() until stop() removes it.
 * update() reads the meeting from Store, skips the rebuild when its hash is unchanged, and redraws
 * the list. The mark box switches between three kind buttons and a text bar, and hands entries to
 * HelmController.
 */
package app.helm.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.CommandBar
import app.helm.MainActivity
import app.helm.data.Store

/**
 * Live meeting capture: timer, a scrolling transcript, explicit action/note/decision marks,
 * and "End meeting".
 */
class MeetingScreen(act: MainActivity) : Screen(act) {
    private val root = col(act).apply {
        setPadding(dp(act, 20), dp(act, 16), dp(act, 20), dp(act, 20))
    }

    override val view: View = root
    private val titleView = act.text("", T.TITLE)
    private val timer = act.text("0:00", T.READOUT_S)
    private val lines = col(act)
    private val liveLine = act.text("", T.BODY)
    private val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false }
    private val markBox = col(act)
    /**
     * Null shows the three kind buttons. Otherwise it holds "action", "decision" or "note", and
     * the text bar is shown for that kind.
     */
    private var markKind: String? = null
    /**
     * Hash of the meeting last drawn, so update() redraws only when the meeting's hashCode
     * changes.
     */
    private var lastHash = 0
    /**
     * Copied from the meeting in update(); the tick measures elapsed time from it.
     */
    private var startedAt = 0L
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Whole seconds elapsed, floored at 0 so a future start shows 0:00. For example,
            // 125000 ms gives 125 s and "2:05". Minutes never roll into hours, so 3725 s shows
            // "62:05".
            val s = ((System.currentTimeMillis() - startedAt) / 1000L).coerceAtLeast(0L)
            timer.text = "%d:%02d".format(s / 60, s % 60)
            // Re-posting itself keeps the tick running once a second until stop() removes it.
            ticker.postDelayed(this, 1000)
        }
    }

    init {
        // Header: a recording dot and a note that capture runs on this phone.
        root.put(row(act).also {
            it.put(dot(act, C.lamp, 10), dp(act, 10), dp(act, 10), end = dp(act, 8))
            it.put(act.text("Capturing notes on this phone", T.SMALL_STRONG, C.lamp), WRAP_CONTENT, WRAP_CONTENT)
        })
        root.put(titleView, top = dp(act, 6))
        root.put(timer)
        root.put(act.text("Say “action item Ravi to send the deck”, “decision…” or “note…”. Action items with a teammate's name become their task. Say “end meeting” to save.",
            T.SMALL, C.mist), top = dp(act, 8))
        scroll.addView(col(act).apply { put(lines); put(liveLine) },
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Zero height with weight 1f lets the transcript take the space left over, keeping the
        // mark box and end button on screen.
        root.put(scroll, MATCH_PARENT, 0, 1f, dp(act, 16))
        root.put(markBox, top = dp(act, 8))
        root.put(act.primaryButton("End and save meeting") { HelmController.endMeeting(act) },
            MATCH_PARENT, WRAP_CONTENT, top = dp(act, 12))
        drawMarkBox()
    }

    /**
     * Removing pending ticks first stops repeated start() calls from running two self-posting
     * loops side by side.
     */
    fun start() { ticker.removeCallbacks(tick); ticker.post(tick); HelmController.resumeMeetingCapture(act) }
    fun stop() { ticker.removeCallbacks(tick) }
    /**
     * The live line sits below lines in the same column, so update() clearing lines leaves it
     * untouched.
     */
    fun updateLive(t: String) { liveLine.text = t }

    private fun drawMarkBox() {
        markBox.removeAllViews()
        val k = markKind
        if (k == null) {
            markBox.put(row(act).apply {
                listOf("Action" to "action", "Decision" to "decision", "Note" to "note").forEach { (l, v) ->
                    put(quietButton(act, l) { markKind = v; drawMarkBox() },
                        WRAP_CONTENT, WRAP_CONTENT, end = dp(act, 8))
                }
            })
        } else {
            val prompt = when (k) {
                "action" -> "Type the action item"; "decision" -> "Type the decision"; else -> "Type a note"
            }
            // The first callback receives the typed text and sends it with the chosen kind. Both
            // callbacks clear markKind and redraw, which brings back the kind buttons.
            markBox.put(CommandBar(act, prompt, {
                HelmController.markMeeting(act, k, it); markKind = null; drawMarkBox()
            }, { markKind = null; drawMarkBox() }))
        }
    }

    override fun update() {
        // With no meeting in the store, the screen keeps what it last showed.
        val m = Store.current.meeting ?: return
        val h = m.hashCode()
        if (h == lastHash) return
        lastHash = h
        startedAt = m.startedAt
        titleView.text = m.title
        lines.removeAllViews()
        for (mk in m.marks) {
            val tag = when (mk.kind) { "action" -> "Action"; "decision" -> "Decision"; else -> "Note" }
            lines.put(act.text(tag, T.SMALL_STRONG, C.lamp), top = dp(act, 6))
            lines.put(act.text(mk.text, T.BODY_STRONG))
        }
        // Only the newest 60 transcript lines are drawn, placed after all the marks.
        for (l in m.transcript.takeLast(60))
            lines.put(act.text(l, T.BODY, C.mist), top = dp(act, 6))
        // Posted so the scroll runs after the new children are laid out and the full height is
        // known.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
