/*
 * The home tab builds a fixed stack of containers once in init, and update() clears and refills
 * them from Store.current and ts. update() exits early unless a joined fingerprint of the
 * displayed data differs from the one kept in sig, so frequent calls stay cheap. tick() wipes that
 * fingerprint to force a full rebuild. updateVoice and updateReply change only the dial and the
 * reply card, never sig, so they can run between rebuilds without causing one. The order of the
 * put calls in init fixes the order of sections on screen.
 */
package app.helm.ui

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView

import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human
import app.helm.data.Assistant
import app.helm.data.Reply
import app.helm.data.Store
import app.helm.voice.VoiceState

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The home screen: a date and greeting header, the day dial, the most recent voice reply, what
 * needs you, what's next, what's coming up, and shortcuts.
 */
class TodayTab(act: MainActivity) : Screen(act) {

    override val view: ScrollView
    private val content = act.col()
    private val date = act.text("", T.SMALL, C.mist)
    private val hello = act.text("", T.TITLE)
    private val bellBox = FrameLayout(act)
    private val avatarBox = FrameLayout(act)
    val dial = DayDialView(act)
    private val replyBox = act.col()
    private val needsBox = FlowLayout(act, act.dp(8))
    private val nextBox = act.col()
    private val upcomingBox = act.col()
    /**
     * Fingerprint from the last rebuild. A real key joins fourteen values with "|" and so is never
     * empty, which means the empty value set here and in tick() never matches.
     */
    private var sig = ""

    init {
        view = scroller(content, 8)

        val head = act.row()
        val titles = act.col()
        titles.put(date)
        titles.put(hello, top = act.dp(2))
        head.put(titles, 0, WRAP_CONTENT, 1f)
        head.put(bellBox, act.dp(48), act.dp(48))
        head.put(avatarBox, act.dp(48), act.dp(48), start = act.dp(4))
        content.put(head)

        content.put(dial, top = act.dp(6))
        dial.setOnClickListener { act.onMic() }         // tap the dial to talk

        content.put(replyBox)
        content.put(needsBox, top = act.dp(12))

        content.put(act.sectionTitle("Next"))
        content.put(nextBox)
        content.put(upcomingBox)

        // Shortcuts to the other pages.
        val quick = FlowLayout(act, act.dp(8))
        quick.addView(act.quickLink("Notes", 0) { act.push(NotesPage(act)) })
        quick.addView(act.quickLink("My tasks", 0) { act.push(TasksPage(act)) })
        quick.addView(act.quickLink("Expenses", 0) { act.push(ExpensesPage(act)) })
        quick.addView(act.quickLink("Reports", 0) { act.push(ReportsPage(act)) })
        content.put(act.sectionTitle("Shortcuts"))
        content.put(quick)
    }

    /**
     * Forces the next update() past the fingerprint check, even when nothing in the key has
     * changed.
     */
    fun tick() { sig = ""; update() }

    // A fingerprint of what's on screen; the page is only rebuilt when it changes.
    override fun update() {
        val now = LocalDateTime.now()
        val s = Store.current
        val ts = this.ts
        // Hour and minute are part of the key, so the greeting and relative times rebuild at most
        // once a minute. Collections count through their hashCode. Values outside the key, such as
        // the work hours, show up only after some key part changes or tick() runs.
        val key = listOf(now.hour, now.minute, s.tasks.hashCode(), ts.events.hashCode(), ts.attendees.hashCode(),
            ts.tasks.hashCode(), ts.expenses.hashCode(), ts.totalUnread, ts.notifs.size, ts.unseenNotifs.size,
            ts.incomingRequests.size, ts.orgInvites.size, s.profile.wakeWord, ts.me?.name).joinToString("|")
        if (key == sig) return
        sig = key
        // The weekday and month names are always written in English, whatever the device locale.
        date.text = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH).format(now)
        // Prefer the team profile's first name; fall back to the first word of the local profile name.
        val who = ts.me?.first ?: s.profile.name.substringBefore(' ')
        // A profile name of two words gives only the first word, and a name with no space is used
        // whole. A blank result drops the comma, leaving just the greeting.
        hello.text = if (who.isBlank()) Human.greeting(now) else Human.greeting(now) + ", " + who

        // Notifications bell in the header, with a dot while there are unseen notifications.
        bellBox.removeAllViews()
        bellBox.addView(act.iconButton(R.drawable.ic_bell, C.foam, "Notifications") {
            act.push(NotificationsPage(act)) })
        if (ts.unseenNotifs.size > 0) {
            val dot = act.dot(C.lamp, 9)
            bellBox.addView(dot, FrameLayout.LayoutParams(act.dp(9), act.dp(9), Gravity.TOP or Gravity.END)
                .also { it.topMargin = act.dp(10); it.rightMargin = act.dp(10) })
        }

        // The avatar opens the You page.
        avatarBox.removeAllViews()
        // Falls back to the letter "Y" until a team profile with initials exists.
        avatarBox.addView(Avatar(act, ts.me?.initials ?: "Y", 36),
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        avatarBox.contentDescription = "You and settings"
        avatarBox.background = pressable(null, act.dpf(24))
        avatarBox.setOnClickListener { act.push(YouPage(act)) }

        // The current time in epoch form, used below as the lower bound for pending invitations
        // and for the coming-up window.
        val t0 = Human.toEpoch(now)
        dial.workStart = s.profile.workStartHour
        dial.workEnd = s.profile.workEndHour
        dial.wakeWord = s.profile.wakeWord
        // Events are fetched for the local calendar day: from midnight to the next midnight, which is
        // 23 or 25 hours away on a day the clocks change.
        dial.events = Assistant.calendar(Human.toEpoch(now.toLocalDate().atStartOfDay()), Human.toEpoch(now.toLocalDate().plusDays(1).atStartOfDay()))
        dial.now = now

        // Needs you.
        needsBox.removeAllViews()
        val pendingApprovals = ts.allPendingApprovals().size
        // Counts only future events that are not cancelled and still await my answer, plus every
        // organisation invite.
        val pendingInvites = ts.events.values.count { !it.cancelled && it.startAt > t0 && ts.myStatus(it) == "pending" } +
                ts.orgInvites.size
        if (ts.totalUnread > 0) needsBox.addView(act.quickLink("Unread", ts.totalUnread) { act.tab(1) })
        if (pendingApprovals > 0) needsBox.addView(act.quickLink("Approvals", pendingApprovals) { act.push(ExpensesPage(act)) })
        if (pendingInvites > 0) needsBox.addView(act.quickLink("Invitations", pendingInvites) {
            // When any organisation invites exist they decide which tab opens, even if event
            // invitations are pending too.
            act.tab(if (ts.orgInvites.isNotEmpty()) 3 else 2)
        })
        if (ts.incomingRequests.isNotEmpty()) needsBox.addView(act.quickLink("Club requests", ts.incomingRequests.size) { act.tab(4) })
        // Hidden when none of the four links above was added, so an empty row takes no space.
        needsBox.visibility = if (needsBox.childCount == 0) View.GONE else View.VISIBLE

        // Top ranked next actions, as rows with checkable circles.
        nextBox.removeAllViews()
        // At most four suggestions are shown, and the first one also gets a lamp dot as its
        // trailing view.
        val suggestions = Assistant.rankNow(now).take(4)
        if (suggestions.isEmpty()) {
            nextBox.put(empty("Nothing pressing. Say “remind me to…”, “message Ravi…” or “block 2 hours tomorrow morning”."))
        }
        suggestions.forEachIndexed { i, sg ->
            val check: CheckDot? = when {
                sg.taskId == null -> null
                // Team tasks carry a "team:" prefix. The rest is sent as a Long task_id to the
                // server action, while other ids are completed locally and followed by a refresh.
                sg.taskId.startsWith("team:") -> {
                    CheckDot(act, false, sg.title) {
                        call { c -> c.act("task_done", mapOf("task_id" to sg.taskId.removePrefix("team:").toLong(), "done" to true)) } }
                }
                else -> { CheckDot(act, false, sg.title) { Assistant.completeTask(sg.taskId); act.refresh() } }
            }
            // Rows whose title matches a known kind open the matching tab or page.
            val nav: (() -> Unit)? = when {
                // Matching goes by title text and the first branch that fits wins, so the "Reply
                // to " check runs before the approval and connect checks.
                sg.title.startsWith("Reply to ") -> { { act.tab(2) } }
                sg.title.contains("approval") && sg.title.startsWith("Review ") -> { { act.push(ExpensesPage(act)) } }
                sg.title.contains("want to connect") -> { { act.tab(4) } }
                else -> null
            }
            nextBox.put(act.listRow(sg.title, sg.reason, check,
                trailing = if (i == 0) act.dot(C.lamp) else null, onClick = nav))
        }

        // Coming up: events in the next seven days.
        upcomingBox.removeAllViews()
        // 604,800,000 ms is 7 × 24 × 3600 × 1000, a fixed seven days of 24 hours counted from now,
        // unlike the calendar-day window used for the dial.
        val upcoming = ts.eventsBetween(t0, t0 + 604_800_000L).take(4)
        if (upcoming.isNotEmpty()) {
            upcomingBox.put(act.sectionTitle("Coming up"))
            upcoming.forEach { e ->
                val guests = ts.attendeesOf(e.id).map { it.userId }.filter { it != ts.meId }
                // Up to two first names are listed and the rest are counted. For example, four
                // other guests read "with A, B +2". The owner's name is added when the event
                // belongs to someone else.
                val sub = Human.at(e.startAt, now) +
                    (if (guests.isNotEmpty()) " with " + guests.take(2).joinToString(", ") { ts.first(it) } +
                        (if (guests.size > 2) " +${guests.size - 2}" else "") else "") +
                    (if (e.ownerId != ts.meId) " · ${ts.first(e.ownerId)}'s calendar" else "")
                val pendingRow = ts.myStatus(e) == "pending"
                upcomingBox.put(act.listRow(e.title, sub,
                    trailing = if (pendingRow) act.pill("Reply", C.lamp) else null,
                    onClick = { act.push(EventPage(act, e.id)) }))
            }
        }
    }

    /** Drive the centre dial from the voice state without rebuilding the page. */
    fun updateVoice(v: VoiceState) {
        // Only dial properties change here, so voice updates never rebuild the page.
        dial.phase = v.phase
        dial.caption = v.partial
        dial.level = v.level
    }

    /**
     * The last thing Helm said, as a card with optional Open chat / Send message / Undo actions.
     * A null `r` removes it.
     */
    fun updateReply(r: Reply?) {
        // Clearing first makes each call replace the previous card rather than stack another one.
        replyBox.removeAllViews()
        if (r == null) return
        val card = act.col()
        card.background = rounded(C.hull, act.dpf(20))
        card.setPadding(act.dp(18), act.dp(6), act.dp(6), act.dp(14))

        val header = act.row()
        header.gravity = Gravity.TOP
        // Failed replies are drawn in coral and successful ones in foam.
        val message = act.text(r.text, T.BODY_STRONG, if (r.ok) C.foam else C.coral)
        message.setPadding(0, act.dp(10), 0, 0)
        header.put(message, 0, WRAP_CONTENT, 1f)
        header.put(act.iconButton(R.drawable.ic_close, C.mist, "Dismiss") { HelmController.dismissReply() },
            act.dp(48), act.dp(48))
        card.put(header)
        if (r.detail.isNotBlank()) {
            card.put(act.text(r.detail, T.SMALL, C.mist).apply {
                setPadding(0, act.dp(2), act.dp(12), 0) })
        }

        // The action row is added only when at least one action exists. An openConv of 0 means
        // there is no chat to open.
        if (r.undo != null || r.share != null || r.openConv != 0L) {
            val actions = act.row()
            if (r.openConv != 0L) {
                actions.put(act.quietButton("Open chat") { act.push(ChatPage(act, r.openConv)) }, WRAP_CONTENT, WRAP_CONTENT, end = act.dp(8))
            }
            r.share?.let { text -> actions.put(act.quietButton("Send message") {
                // Hands the reply's share text to the system chooser as a plain-text send intent.
                act.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Send with"))
            }, WRAP_CONTENT, WRAP_CONTENT, end = act.dp(8)) }
            // Undo goes through HelmController with the activity, not through this tab.
            if (r.undo != null) actions.put(act.quietButton("Undo") { HelmController.undo(act) }, WRAP_CONTENT, WRAP_CONTENT)
            card.put(actions, top = act.dp(12))
        }
        replyBox.put(card, top = act.dp(8))
    }
}
