package app.helm.ui

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human
import app.helm.team.Msg
import app.helm.team.TeamNotifier
import app.helm.team.TeamRepo
import app.helm.voice.Callbacks
import app.helm.voice.SpeechCaptureFactory
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** One conversation: a newest-at-the-bottom thread of bubbles and a pinned input row. Opening it
 *  marks it read. */
class ChatPage(act: MainActivity, val convId: Long) : Screen(act) {
    private val root = col(act); override val view: View = root
    private val banner = col(act)
    private val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false; isFillViewport = true }
    private val list = col(act).apply { setPadding(dp(act, 16), dp(act, 8), dp(act, 16), dp(act, 8)) }
    private val input: EditText = EditText(act)

    override val title: String get() = ts.convs[convId]?.let { ts.convTitle(it) } ?: "Chat"
    override val actions: List<Triple<Int, String, () -> Unit>>
        get() = listOf(Triple(R.drawable.ic_info, "Chat details") { act.push(ConvInfoPage(act, convId)) })

    // What we last drew, as (id, state) pairs, so an unchanged snapshot costs nothing and a change of
    // state alone (e.g. "Sending…" to "Not sent") still redraws.
    private var rendered: List<Pair<Long, String>> = emptyList()

    init {
        root.put(banner)
        scroll.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.put(scroll, MATCH_PARENT, 0, 1f)

        val bar = row(act).apply {
            background = rounded(C.hull, dpf(act, 26), C.rigging, dp(act, 1))
            setPadding(dp(act, 18), 0, dp(act, 4), 0)
            minimumHeight = dp(act, 52)
        }
        input.apply {
            hint = "Message"; setHintTextColor(C.mist); style(T.BODY)
            background = null; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 5; setPadding(0, dp(act, 12), 0, dp(act, 12)); imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        }
        bar.put(input, 0, WRAP_CONTENT, 1f)
        bar.put(iconButton(act, R.drawable.ic_mic, C.foam, "Dictate") { dictate() }, dp(act, 48), dp(act, 48))
        val send = iconButton(act, R.drawable.ic_send, C.lamp, "Send. Long-press for a priority ping") { send(false) }
        // Returning true consumes the long press, so the plain send does not also fire.
        send.setOnLongClickListener { confirm(act, "Send as priority?", "Priority pings get past quiet notifications. You can send up to 5 a day.", "Send priority") { send(true) }; true }
        bar.put(send, dp(act, 48), dp(act, 48))
        root.put(bar, top = dp(act, 6), bottom = dp(act, 10), left = dp(act, 12), right = dp(act, 12))
    }

    // Opening the chat marks it read and clears its notifications.
    override fun onShow() {
        TeamRepo.openConv = convId; TeamNotifier.clearConv(act, convId)
        TeamRepo.run({ it.markRead(convId) })
    }
    /**
     * This is cleared only if it still names this chat, so another chat that has since opened
     * keeps its mark.
     */
    override fun onHide() { if (TeamRepo.openConv == convId) TeamRepo.openConv = 0 }

    private fun send(priority: Boolean) {
        // Whitespace-only input is dropped and the field keeps its text. Otherwise the field is
        // cleared before the send completes.
        val text = input.text.toString().trim(); if (text.isEmpty()) return
        input.setText("")
        // The refresh after the call shows the pending message at once. The callback refreshes
        // again on completion, with a toast if it failed.
        TeamRepo.run({ it.send(convId, text, priority) }) { r -> r.exceptionOrNull()?.let { act.toast(TeamRepo.friendly(it)) }; act.refresh() }
        act.refresh()
    }
    private fun dictate() {
        act.requestMic {
            val sp = SpeechCaptureFactory.create(act, false, Callbacks(
                onPartial = { input.setText(it); input.setSelection(input.text.length) },
                onFinal = { input.setText(it); input.setSelection(input.text.length) },
                onError = { act.toast(it) }))
            if (sp == null) act.toast("No speech recogniser on this phone") else sp.start()
        }
    }

    override fun update() {
        val s = ts
        val conv = s.convs[convId]
        // The page pops itself once the conversation is deleted, left or missing, and nothing
        // below runs.
        if (conv == null || conv.deleted || conv.left) { act.pop(); return }  // gone out from under us

        // The banner is rebuilt on every update, even when the message list is unchanged.
        banner.removeAllViews()
        // Our own key change is never listed. The dismiss removes exactly the members shown here,
        // so an alert added later stays.
        val changed = s.convMembersOf(convId).filter { it in s.keyAlerts && it != s.meId }
        if (changed.isNotEmpty()) {
            val bar = row(act).apply { setBackgroundColor(C.deck); setPadding(dp(act, 16), dp(act, 10), dp(act, 8), dp(act, 10)) }
            bar.put(act.text("${changed.joinToString(", ") { s.first(it) }} signed in on a new phone, so the security code changed. Compare codes in chat details if this is unexpected.", T.SMALL), 0, WRAP_CONTENT, 1f)
            bar.put(iconButton(act, R.drawable.ic_close, C.mist, "Dismiss") {
                TeamRepo.client.update { it.copy(keyAlerts = it.keyAlerts - changed.toSet()) }
            }, dp(act, 44), dp(act, 44))
            banner.put(bar)
        }

        val msgs = s.messages[convId].orEmpty()
        val now = msgs.map { it.id to it.state }
        // An empty list view has not drawn even the empty-thread placeholder yet.
        if (now == rendered && list.childCount > 0) return   // nothing in this thread changed

        // Following the thread: if they were at the bottom when it grew, take them down to it. If
        // they had scrolled up to read something, leave them there.
        val atBottom = scroll.scrollY + scroll.height >= list.height - dp(act, 80)
        // The thread counts as appended only when the old snapshot is an exact prefix of the new
        // one. A changed state anywhere earlier, or a shorter list, forces a full redraw from the
        // top.
        val appended = rendered.isNotEmpty() && now.size >= rendered.size && now.subList(0, rendered.size) == rendered
        // Without clearing first, a full redraw would leave the old rows and draw every message a
        // second time.
        if (!appended) list.removeAllViews()
        if (!appended) { renderFrom(msgs, 0); }
        else {
            // Only the tail is new: draw from where the previous snapshot ended.
            renderFrom(msgs, rendered.size)
        }
        // This is stored only after drawing, so a return above leaves the old snapshot to compare
        // against next time.
        rendered = now
        // The scroll is posted so it runs after layout has measured the new rows. A full redraw
        // always jumps to the bottom, because the old scroll position no longer matches anything.
        if (atBottom || !appended) scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }

        // It arrived while we were reading it: mark it read.
        if (TeamRepo.foreground && TeamRepo.openConv == convId) {
            // Only a newer message from someone else triggers markRead, compared by ver against
            // readVer. Our own sends, and repeat updates after the read has landed, do not mark it
            // again.
            msgs.lastOrNull()?.let { if (it.senderId != s.meId && it.ver > conv.readVer) TeamRepo.run({ c -> c.markRead(convId) }) }
        }
    }

    /** Draw messages from [start] on. Date-group labels appear where the day changes; names appear on
     *  group chats only, and only above the first of someone's run of messages. */
    private fun renderFrom(msgs: List<Msg>, start: Int) {
        val s = ts
        // Any kind other than "direct", including a missing conversation, is drawn as a group.
        val group = s.convs[convId]?.kind != "direct"
        // The placeholder appears only on a full redraw of an empty thread.
        if (msgs.isEmpty() && start == 0) {
            list.put(act.text("Messages here are end-to-end encrypted. Say hello.", T.SMALL, C.mist).apply { gravity = Gravity.CENTER }, MATCH_PARENT, WRAP_CONTENT, top = dp(act, 24))
            return
        }
        for (i in start until msgs.size) {
            val m = msgs[i]
            // On an appended redraw the first new message still compares against the last drawn
            // one. This stops a repeated date label or name above a continuing run.
            val prev = msgs.getOrNull(i - 1)
            val day = LocalDateTime.ofInstant(Instant.ofEpochMilli(m.created), ZoneId.systemDefault()).toLocalDate()
            val prevDay = prev?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.created), ZoneId.systemDefault()).toLocalDate() }
            if (day != prevDay) list.put(act.text(Human.day(day, LocalDate.now()).replaceFirstChar { it.uppercase() }, T.SMALL, C.mist).apply { gravity = Gravity.CENTER }, MATCH_PARENT, WRAP_CONTENT, top = dp(act, 12), bottom = dp(act, 6))

            val mine = m.senderId == s.meId
            val cell = col(act).apply { gravity = if (mine) Gravity.END else Gravity.START }
            // A name above the first of a run, in a group.
            if (group && !mine && prev?.senderId != m.senderId) {
                cell.put(act.text(s.first(m.senderId), T.SMALL_STRONG, C.mist), WRAP_CONTENT, WRAP_CONTENT, left = dp(act, 4), top = dp(act, 6))
            }

            val bubble = col(act).apply {
                background = rounded(if (mine) C.deck else C.hull, dpf(act, 18), if (m.priority) C.lamp else null, if (m.priority) dp(act, 1) else 0)
                setPadding(dp(act, 14), dp(act, 9), dp(act, 14), dp(act, 8))
            }
            if (m.priority) bubble.put(act.text("Priority", T.SMALL_STRONG, C.lamp), WRAP_CONTENT, WRAP_CONTENT)
            // A message we could not open is rendered as the same elided line the tray shows.
            val body = if (m.state == "locked" || m.state == "tampered") TeamNotifier.preview(m) else m.text
            // Text can be selected only in delivered messages.
            bubble.put(act.text(body, T.BODY, if (m.state == "ok" || m.state == "sending") C.foam else C.mist)
                .apply { maxWidth = act.resources.displayMetrics.widthPixels * 70 / 100; setTextIsSelectable(m.state == "ok") }, WRAP_CONTENT, WRAP_CONTENT)

            // Status line: sending, not sent (tap to retry), or the time it was written.
            val status = when (m.state) {
                "sending" -> "Sending…"
                "failed" -> "Not sent. Tap to retry"
                else -> Human.clock(m.created)
            }
            val meta = act.text(status, T.SMALL, if (m.state == "failed") C.coral else C.mist)
                .apply { gravity = Gravity.END }
            bubble.put(meta, WRAP_CONTENT, WRAP_CONTENT, top = dp(act, 2))
            // The tap retries every failed send, not only this one.
            if (m.state == "failed") bubble.setOnClickListener { TeamRepo.run({ it.retryFailed() }) { act.refresh() } }

            // Consecutive messages from the same sender sit 3dp apart. A change of sender gets
            // 8dp.
            cell.addView(bubble, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(act, if (prev?.senderId == m.senderId) 3 else 8) })
            list.put(cell)
        }
    }
}
