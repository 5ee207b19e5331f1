/*
 * Shows one meeting, looked up by eventId in the shared ts state, and rebuilds the whole column of
 * views on every update call. It shows the title, a cancelled mark, date, time span, place, notes,
 * organiser, reply buttons and attendees, plus edit, cancel and messaging actions for the right
 * people. Each button sends its request through call. If the meeting is missing from ts.events,
 * only an empty-state message is shown.
 */
package app.helm.ui

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Human
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class EventPage(act: MainActivity, private val eventId: Long) : Screen(act) {

    override val title get() = "Meeting"
    override val view: ScrollView
    private val content = col(act)

    init { view = scroller(content) }

    override fun update() {
        val ts = ts
        val e = ts.events[eventId]
        if (e == null) {
            content.removeAllViews()
            content.put(empty("This meeting is no longer on your calendar."))
            return
        }
        // Clearing first keeps each update from stacking a second copy of the rows under the old
        // ones.
        content.removeAllViews()

        content.put(act.text(e.title, T.TITLE))
        if (e.cancelled) content.put(act.text("Cancelled", T.BODY_STRONG, C.coral),
                top = dp(act, 4))

        val s = toLdt(e.startAt); val en = toLdt(e.endAt)
        // The first character of the Human.day text is upper-cased, and the month name is always
        // English whatever the device locale.
        content.put(act.text("${Human.day(s.toLocalDate(), LocalDate.now()).replaceFirstChar { it.uppercase() }}, "
            + s.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH)), T.BODY),
            top = dp(act, 10))
        // The length is the span divided by 60,000 and truncated to whole minutes. For example,
        // 5,430,000 becomes 90, and any leftover under a minute is dropped.
        content.put(act.text("${Human.clock(s)} – ${Human.clock(en)}  ·  "
            + Human.duration(((e.endAt - e.startAt) / 60_000).toInt()), T.READOUT_S),
            top = dp(act, 4))
        if (e.place.isNotBlank())
            content.put(act.text(e.place, T.BODY, C.mist), top = dp(act, 6))

        if (e.notes.isNotBlank())
            content.put(act.text(e.notes, T.BODY), top = dp(act, 12))

        content.put(act.text("Organised by "
            + (if (e.creatorId == ts.meId) "you" else ts.name(e.creatorId))
            + (if (e.ownerId != e.creatorId) " for " + (if (e.ownerId == ts.meId) "you" else ts.name(e.ownerId)) else ""),
            T.SMALL, C.mist), top = dp(act, 10))

        // reply buttons, unless the meeting is on your own calendar
        val myStatus = ts.myStatus(e)
        // Any status outside these three, or a meeting on my own calendar, shows no reply row at
        // all.
        if (!e.cancelled && myStatus in setOf("pending", "accepted", "declined") && e.ownerId != ts.meId) {
            val row = row(act)
            // The current reply shows as a primary button with an empty action, so tapping it does
            // nothing. The other choice is a quiet button that sends the change.
            row.put(if (myStatus == "accepted") act.primaryButton("Going") {}
                     else quietButton(act, "Accept") { respond("accepted") },
                WRAP_CONTENT, WRAP_CONTENT, end = dp(act, 8))
            row.put(if (myStatus == "declined") act.primaryButton("Not going") {}
                     else quietButton(act, "Decline") { respond("declined") }, WRAP_CONTENT, WRAP_CONTENT)
            content.put(row, top = dp(act, 16))
        }

        content.put(sectionTitle(act, "People"))
        // sortedBy is stable, so the owner comes first and everyone else keeps the order
        // attendeesOf returned.
        for (a in ts.attendeesOf(e.id).sortedBy { if (it.userId == e.ownerId) 0 else 1 }) {
            val reply = when (a.status) {
                "accepted" -> "Going"; "declined" -> "Not going"; else -> "Hasn't replied"
            }
            content.put(act.listRow(
                if (a.userId == ts.meId) "You" else ts.name(a.userId), reply,
                Avatar(act, ts.person(a.userId)?.initials ?: "?", 36)))
        }

        // change / cancel — yours, or a calendar you run. A cancelled meeting
        // is not re-edited.
        if (!e.cancelled && (e.creatorId == ts.meId || e.ownerId in ts.calendarsICanManage())) {
            content.put(quietButton(act, "Edit") { act.push(EventEditPage(act, e.id, null)) }, WRAP_CONTENT, WRAP_CONTENT,
                top = dp(act, 16))
            content.put(quietButton(act, "Cancel meeting") {
                confirm(act, "Cancel ${e.title}?", "Everyone invited will be told.", "Cancel meeting") {
                    // The cancel request goes out only after the user agrees in the confirm
                    // dialog.
                    call { it.act("event_cancel", mapOf("event_id" to e.id)) }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = dp(act, 8))
        }

        // a route to every person in it
        if (!e.cancelled && ts.attendeesOf(e.id).size > 1) {
            content.put(quietButton(act, "Message everyone") {
                // one other person gets a direct chat, more get a new group chat
                val members = ts.attendeesOf(e.id).map { it.userId }.filter { it != ts.meId }
                if (members.size == 1)
                    call({ it.directChat(members[0]) }, { act.push(ChatPage(act, it)) })
                else
                    call({ it.act("chat_group_create", mapOf(
                        "title" to e.title, "user_ids" to members, "org_id" to e.orgId)).long("conv_id") },
                        { act.push(ChatPage(act, it)) })
            }, WRAP_CONTENT, WRAP_CONTENT, top = dp(act, 8))
        }
    }

    private fun respond(status: String) {
        // The reply uses the stored eventId, not an event captured earlier.
        call { it.act("event_respond", mapOf("event_id" to eventId, "status" to status)) }
    }
}
