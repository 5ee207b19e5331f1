/*
 * Builds the Calendar tab: a header with mic and new-meeting buttons, a month title with previous
 * and next buttons, a month grid, an optional calendar filter, pending invitations and the
 * selected day's agenda. update() reads the shared state ts and rebuilds the grid marks, the
 * filter, the invitations and the agenda. It returns early while a signature of the view state and
 * the data hashes is unchanged. Every control that changes the view state clears sig before
 * calling update() so that it redraws.
 */
package app.helm.ui

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human
import app.helm.team.Event
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Calendar: month grid, day agenda, pending invites, team-calendar filter.
 *  The mic and new-meeting buttons sit in the Calendar tab header. */
class CalendarTab(act: MainActivity) : Screen(act) {
    /**
     * 0 shows every calendar; any other value keeps only events whose ownerId equals it.
     */
    private var owner = 0L
    private val content = col(act)
    override val view: ScrollView = scroller(content, 8)
    private val monthTitle = act.text("", T.HEADING)
    private val month = MonthView(act) { selected = it; sig = ""; update() }
    private val filterBox = FrameLayout(act)
    private val invitesBox = col(act); private val dayBox = col(act)
    /**
     * Key of the last drawn state; setting it to an empty string forces the next update() to
     * redraw.
     */
    var selected: LocalDate = LocalDate.now(); private var sig = ""

    init {
        content.put(tabHeader(act, "Calendar",
            iconButton(act, R.drawable.ic_mic, C.foam, "Speak a command") { act.onMic() },
            iconButton(act, R.drawable.ic_plus, C.foam, "New meeting") { act.push(EventEditPage(act, 0L, selected)) }))

        content.put(row(act).apply {
            put(monthTitle, 0, WRAP_CONTENT, 1f)
            put(iconButton(act, R.drawable.ic_left, C.foam, "Previous month") { month.month = month.month.minusMonths(1); sig = ""; update() }, dp(act, 44), dp(act, 44))
            put(iconButton(act, R.drawable.ic_chevron, C.foam, "Next month") { month.month = month.month.plusMonths(1); sig = ""; update() }, dp(act, 44), dp(act, 44))
        })
        content.put(month, topMargin = dp(act, 4))
        content.put(filterBox, WRAP_CONTENT, WRAP_CONTENT, topMargin = dp(act, 8))
        content.put(invitesBox); content.put(dayBox)
    }

    override fun update() {
        val s = ts
        // Events and attendees take part only through their hashCode, so only a change that alters
        // a hash triggers a redraw.
        val key = listOf(selected, month.month, owner, s.events.hashCode(), s.attendees.hashCode()).joinToString("|")
        if (key == sig) return; sig = key
        monthTitle.text = month.month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))

        // The window runs from a week before the month's first day to 8 days after its last, e.g.
        // 22 Feb 00:00 to 8 Apr 00:00 for March.
        val from = Human.toEpoch(month.month.atDay(1).minusDays(7).atStartOfDay())
        val to = Human.toEpoch(month.month.atEndOfMonth().plusDays(8).atStartOfDay())
        val sel = s.eventsBetween(from, to).filter { owner == 0L || it.ownerId == owner }
        // Each event marks every date from its start to the date of endAt minus 1 ms, at most 14
        // days; 3 Mar 22:00 to 5 Mar 00:00 marks 3 and 4 March only.
        month.busy = sel.flatMap { e ->
            generateSequence(toLdt(e.startAt).toLocalDate()) { it.plusDays(1) }
                .takeWhile { !it.isAfter(toLdt(e.endAt - 1).toLocalDate()) }.take(14).toList()
        }.toSet()
        month.selected = selected

        filterBox.removeAllViews()
        val cals = s.calendarsICanManage()
        // The filter is shown only when more than one calendar can be managed.
        if (cals.size > 1) {
            // Segment 0 is "All" and segment i maps to cals[i - 1]; an owner missing from cals
            // gives indexOf -1, so segment 0 is highlighted.
            filterBox.addView(segments(act, listOf("All") + cals.map { if (it == s.meId) "Mine" else s.first(it) + "'s" },
                if (owner == 0L) 0 else cals.indexOf(owner) + 1) { index: Int -> owner = if (index == 0) 0 else cals[index - 1]; sig = ""; update() })
        }

        invitesBox.removeAllViews()
        val now = System.currentTimeMillis()
        // Invitations ignore the selected day and the owner filter: uncancelled, not yet ended,
        // still pending, earliest first.
        val invites = s.events.values.filter { !it.cancelled && it.endAt > now && s.myStatus(it) == "pending" }.sortedBy { it.startAt }
        if (invites.isNotEmpty()) {
            invitesBox.put(sectionTitle(act, "Invitations"))
            invites.forEach { invitesBox.put(eventRow(it, showDay = true)) }
        }

        dayBox.removeAllViews()
        // The date suffix is left off for today and tomorrow.
        dayBox.put(sectionTitle(act, Human.day(selected, LocalDate.now()).replaceFirstChar { it.uppercase() } +
            if (selected == LocalDate.now() || selected == LocalDate.now().plusDays(1)) "" else ", " + selected.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH))))
        // The agenda covers local midnight to the next midnight.
        val a = Human.toEpoch(selected.atStartOfDay()); val b = Human.toEpoch(selected.plusDays(1).atStartOfDay())
        val ds = s.eventsBetween(a, b, true).filter { owner == 0L || it.ownerId == owner }
        if (ds.isEmpty()) dayBox.put(empty("Nothing scheduled. Tap + or say \u201cschedule a call with Ravi tomorrow at 11\u201d."))
        ds.forEach { dayBox.put(eventRow(it, showDay = false)) }
    }

    private fun eventRow(e: Event, showDay: Boolean): View {
        val s = ts; val st = toLdt(e.startAt); val en = toLdt(e.endAt)
        val time = (if (showDay) Human.day(st.toLocalDate(), LocalDate.now()).replaceFirstChar { it.uppercase() } + ", " else "") +
            Human.clock(st) + "\u2013" + Human.clock(en)
        val others = s.attendeesOf(e.id).map { it.userId }.filter { it != s.meId }
        // A blank place is dropped, and the count adds one to the other attendees, so two others
        // read "3 people".
        val sub = listOfNotNull(time, e.place.ifBlank { null },
            if (others.isNotEmpty()) "${others.size + 1} people" else null,
            if (e.ownerId != s.meId) s.first(e.ownerId) + "'s calendar" else null).joinToString(" \u00b7 ")
        val myStatus = s.myStatus(e)
        // A pending reply gets a "Reply" pill; a declined event gets a "Declined" pill and a muted
        // title.
        val tag = when (myStatus) { "pending" -> act.pill("Reply", C.lamp); "declined" -> act.pill("Declined"); else -> null }
        return act.listRow(e.title, sub, tag = tag, titleColor = if (myStatus == "declined") C.mist else C.foam) { act.push(EventPage(act, e.id)) }
    }
}
