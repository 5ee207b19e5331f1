/*
 * Builds a form for creating or editing a meeting, seeding its mutable fields from the stored
 * event when one exists and from defaults otherwise. The init block lays out fixed fields plus two
 * containers, and drawWhen and drawWho empty and rebuild those containers from the current state
 * whenever a picker, chip or link changes it. Text fields write straight into the state through
 * their callbacks. Saving sends every field, including the invited set and the owner, as one
 * "event_save" call and leaves the screen once it returns.
 */
package app.helm.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import app.helm.MainActivity
import app.helm.core.Human
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Create or edit a meeting: when, where, and who is invited. */
class EventEditPage(act: MainActivity, private val eventId: Long, day: LocalDate?) : Screen(act) {
    override val title  = if (eventId == 0L) "New meeting" else "Edit meeting"
    private val content = col(act)
    override val view   = scroller(content)

    /**
     * An id of 0 marks a new meeting; when no stored event is found, every field below falls back
     * to its default.
     */
    private val existing = ts.events[eventId]
    private var titleText = existing?.title ?: ""
    private var place     = existing?.place ?: ""
    private var notes     = existing?.notes ?: ""
    private var start: LocalDateTime =
        existing?.let { toLdt(it.startAt) } ?: day.let {
            val t = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
            // A picked day other than today opens at 10:00; no day, or today, opens at the next
            // whole hour (now 14:37 gives 15:00, and 23:37 gives 00:00 tomorrow).
            if (it == null || it == LocalDate.now()) t else it.atTime(LocalTime.of(10, 0))
        }
    /**
     * The difference of the stored times is divided by 60,000, so a 10:00 to 10:45 meeting gives
     * 2,700,000 / 60,000 = 45 minutes; new meetings default to 30.
     */
    private var minutes = if (existing != null) ((existing.endAt - existing.startAt) / 60_000).toInt() else 30
    private var owner   = existing?.ownerId ?: ts.meId
    /**
     * The owner is kept out of the invite set here and wherever people are added later.
     */
    private val invited = mutableSetOf<Long>().apply {
        if (existing != null) addAll(ts.attendeesOf(existing.id).map { it.userId }.filter { it != existing.ownerId })
    }

    private val whenBox  = col(act)
    private val whoBox   = col(act)

    init {
        content.put(field(act, "Title", titleText, "Investor call, Board prep…") { titleText = it })
        content.put(whenBox, top = dp(act, 16))
        content.put(field(act, "Where", place, "Office, video link, or address", InputType.TYPE_CLASS_TEXT) { place = it }, top = dp(act, 16))
        content.put(field(act, "Notes", notes, "Agenda or anything to prepare") { notes = it }, top = dp(act, 12))
        content.put(whoBox, top = dp(act, 8))
        content.put(primaryButton(act, if (eventId == 0L) "Save and invite" else "Save changes") { save() },
            MATCH_PARENT, WRAP_CONTENT, top = dp(act, 24))
        drawWhen(); drawWho()
    }

    private fun drawWhen() {
        whenBox.removeAllViews()
        whenBox.put(text(act, "When", T.SMALL_STRONG, C.mist))
        val row = row(act)
        row.put(quietButton(act, start.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))) {
            DatePickerDialog(act, dialogTheme(act),
                { _, y, m, d -> start = start.withYear(y).withMonth(m + 1).withDayOfMonth(d); drawWhen() },
                start.year, start.monthValue - 1, start.dayOfMonth).show()
        }, WRAP_CONTENT, WRAP_CONTENT, right = dp(act, 8))
        row.put(quietButton(act, Human.clock(start)) {
            // The false argument asks the picker for a 12-hour clock rather than a 24-hour one.
            TimePickerDialog(act, dialogTheme(act),
                { _, h, mi -> start = start.withHour(h).withMinute(mi); drawWhen() },
                start.hour, start.minute, false).show()
        }, WRAP_CONTENT, WRAP_CONTENT)
        whenBox.put(row, top = dp(act, 6))
        val durations = FrameLayout(act)
        durations.addView(chips(act, listOf("15 min", "30 min", "45 min", "1 hr", "2 hr"), Human.duration(minutes)) {
            // Any label outside the first four, which here means "2 hr", becomes 120 minutes.
            minutes = when (it) { "15 min" -> 15; "30 min" -> 30; "45 min" -> 45; "1 hr" -> 60; else -> 120 }
            drawWhen()
        })
        whenBox.put(durations, top = dp(act, 10))
        // Where it lands depends on who owns the calendar.
        val calendars = ts.calendarsICanManage()
        // The owner choice appears only for new meetings, and only when more than one calendar can
        // be managed.
        if (calendars.size > 1 && eventId == 0L) {
            whenBox.put(text(act, "On whose calendar", T.SMALL_STRONG, C.mist), top = dp(act, 14))
            val owners = FrameLayout(act)
            owners.addView(chips(act, calendars.map { if (it == ts.meId) "Mine" else ts.name(it) },
                             if (owner == ts.meId) "Mine" else ts.name(owner)) { label ->
                owner = calendars.firstOrNull { (if (it == ts.meId) "Mine" else ts.name(it)) == label } ?: ts.meId
                // The new owner drops out of the invited and of the people offered, so the invite
                // list is redrawn.
                invited.remove(owner)
                drawWhen(); drawWho()
            })
            whenBox.put(owners, top = dp(act, 6))
        }
    }

    private fun drawWho() {
        whoBox.removeAllViews()
        whoBox.put(sectionTitle(act, "Invite"))
        val people = ts.reachable().filter { it != owner }
        if (people.isEmpty()) {
            whoBox.put(empty("Add people to your organisation or club to invite them."))
            return
        }
        // A fast path: invite a whole team at once.
        val team = ts.org?.let { o -> ts.projectsOf(o.id).flatMap { ts.deptsOf(it.id) } } ?: emptyList()
        if (team.isNotEmpty()) {
            val fl = FlowLayout(act, dp(act, 8))
            for (d in team) fl.addView(quickLink(act, "+ ${d.name}", 0) {
                // The set ignores people already invited, so tapping the same team twice adds
                // nobody new.
                invited.addAll(ts.deptMembersOf(d.id).map { it.userId }.filter { it != owner })
                drawWho()
            })
            whoBox.put(fl, bottom = dp(act, 8))
        }
        for (p in people) {
            val on = p in invited
            // Tapping only flips membership in the set and does not redraw the list.
            val dot = CheckDot(act, on, ts.name(p)) { if (p in invited) invited.remove(p) else invited.add(p) }
            whoBox.put(listRow(act, ts.name(p), ts.person(p)?.headline ?: "",
                leading = Avatar(act, ts.person(p)?.initials ?: "?", 36),
                trailing = dot))
        }
    }

    private fun save() {
        // A blank title stops the save with a toast, while an empty place or empty notes are
        // allowed.
        if (titleText.isBlank()) { act.toast("Give the meeting a title"); return }
        val startAt = Human.toEpoch(start)
        // end_at adds the duration as Long milliseconds, so 45 minutes adds 2,700,000. org_id is
        // sent as 0 when there is no organisation.
        val args = mapOf(
            "event_id"     to eventId,
            "title"        to titleText.trim(),
            "place"        to place.trim(),
            "notes"        to notes.trim(),
            "start_at"     to startAt,
            "end_at"       to startAt + minutes * 60_000L,
            "attendee_ids" to invited.toList(),
            "owner_id"     to owner,
            "org_id"       to (ts.org?.id ?: 0L),
        )
        // The screen is popped only from the success callback passed to call.
        call({ c -> c.act("event_save", args) }, { act.pop() })
    }
}
