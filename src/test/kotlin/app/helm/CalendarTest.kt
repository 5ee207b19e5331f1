package app.helm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.MotionEvent
import app.helm.core.Human
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.screen
import app.helm.phone.visibleText
import app.helm.team.TeamClient
import app.helm.team.TeamNotifier
import app.helm.team.TeamRepo
import app.helm.ui.MonthView
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts with a fresh app and an empty store; the team server is shared across the whole
 * run.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private lateinit var app: HelmApplication
    private lateinit var me: TeamClient.NewAccount
    private lateinit var ravi: TeamClient
    private var org = 0L

    /** Maya (this phone) is personal assistant to Ravi in his organisation. */
    @Before fun setUp() {
        // The app is reset and signed up before any other account acts, so TeamRepo.current
        // belongs to this phone.
        app = freshApp()
        // This permission is granted so that the reminder test can find a posted notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me = signUp("Maya Chen")
        ravi = someone("Ravi Kumar")
        org = ravi.act("org_create", mapOf("name" to "Acme")).long("org_id")
        ravi.act("org_invite", mapOf("org_id" to org, "helm_id" to me.helmId, "role" to "pa"))
        // The invite is answered from this phone's own client, which makes it an active pa member
        // of the other user's organisation.
        TeamRepo.blocking { it.act("org_respond", mapOf("org_id" to org, "accept" to true)) }
    }

    private fun shows(act: MainActivity, text: String) = visibleText(act).contains(text)
    /**
     * This fails unless exactly one event has this title, which catches a save that ran twice.
     */
    private fun event(title: String) = TeamRepo.current.events.values.single { it.title == title }

    /** Taps [day] on the month grid, where the user's finger would land. */
    private fun tapDay(act: MainActivity, day: LocalDate) {
        // Running the looper first lets layout give the grid a width. With a zero width every tap
        // would land at x = 0.
        val grid = screen(act).filterIsInstance<MonthView>().single()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(grid.width > 0)
        val density = act.resources.displayMetrics.density
        // The grid begins on the Monday on or before the 1st. (dayOfWeek + 6) % 7 is the number of
        // days back: a Monday (1) gives 0, a Sunday (7) gives 6.
        val first = grid.month.atDay(1).let { it.minusDays(((it.dayOfWeek.value + 6) % 7).toLong()) }
        // i is the day's cell index: column i % 7, row i / 7. For example, i = 9 is column 2, row
        // 1, and the tap goes to the centre of that cell.
        val i = ChronoUnit.DAYS.between(first, day).toInt()
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
            (i % 7 + 0.5f) * grid.width / 7f, (28 + (i / 7 + 0.5f) * 46) * density, 0))
    }

    @Test
    fun createsEditsAndCancelsAMeetingWithAttendeesAndRemindsBeforeIt() {
        val act = launch()
        press(act, "Calendar")
        // The month is formatted in English so the expected header does not depend on the JVM's
        // default locale.
        assertTrue(shows(act, YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))))
        val tomorrow = LocalDate.now().plusDays(1)
        tapDay(act, tomorrow)
        assertTrue(shows(act, "Tomorrow"))
        assertTrue(shows(act, "Nothing scheduled. Tap + or say “schedule a call with Ravi tomorrow at 11”."))

        press(act, "New meeting")
        field(act, "Title").setText("Board prep")
        // This picks the other account as an attendee. The control is matched by this exact text.
        press(act, "Mark Ravi Kumar as done")
        press(act, "Save and invite")
        // A null stackTop means the editor page has closed and the day list is back.
        await("the meeting on the day list") { act.stackTop() == null && shows(act, "Board prep") }
        val e = event("Board prep")
        // No time was entered, so the default applies: 10:00 on the tapped day, lasting 30 minutes
        // (1,800,000 ms).
        assertEquals(Human.toEpoch(tomorrow.atTime(10, 0)), e.startAt)
        assertEquals(30 * 60_000L, e.endAt - e.startAt)

        // Ravi accepts on his phone; the next sync shows it and arms the reminder.
        ravi.sync()
        ravi.act("event_respond", mapOf("event_id" to e.id, "status" to "accepted"))
        TeamRepo.syncNow()
        // Each attendee's answer reaches this phone only through a sync.
        await("Ravi's answer") { TeamRepo.current.attendeesOf(e.id).all { it.status == "accepted" } }
        press(act, "Board prep")
        // The list must show "You" and the other attendee as "Going". No "Hasn't replied" line
        // should remain.
        assertTrue(visibleText(act).containsAll(listOf("You", "Ravi Kumar", "Going")))
        assertFalse(shows(act, "Hasn't replied"))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is chosen by its intent action because other alarms may be scheduled. single()
        // fails if the reminder was armed twice.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == TeamNotifier.ACTION_EVENT }
        // The reminder is due 10 minutes before the start, at startAt − 600,000 ms.
        assertEquals(e.startAt - 10 * 60_000L, alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        await("the reminder") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TITLE) == "In 10 minutes: Board prep" }
        }

        press(act, "Edit")
        field(act, "Title").setText("Board review")
        press(act, "Save changes")
        await("the edit") { TeamRepo.current.events[e.id]?.title == "Board review" && shows(act, "Board review") }

        // The first press opens the confirmation and the second press confirms it.
        press(act, "Cancel meeting")
        press(act, "Cancel meeting")
        await("the cancellation") { TeamRepo.current.events[e.id]?.cancelled == true && shows(act, "Cancelled") }
        ravi.sync()
        // The other account must see the cancellation after its own sync.
        assertTrue(ravi.state.events[e.id]!!.cancelled)
        act.onBackPressed()
        // Going back to the day list, the cancelled meeting should no longer be listed.
        assertFalse(shows(act, "Board review"))
    }

    @Test
    fun schedulesOnTheCalendarOfThePersonIAssist() {
        val act = launch()
        press(act, "Calendar")
        press(act, "New meeting")
        field(act, "Title").setText("Investor call")
        // Choosing the assisted person here makes the meeting theirs rather than this phone's
        // user's.
        press(act, "Ravi Kumar")
        press(act, "Save and invite")
        await("the meeting") { TeamRepo.current.events.values.any { it.title == "Investor call" } }
        val e = event("Investor call")
        // The owner is the assisted person, both locally and on that person's client after a sync.
        assertEquals(ravi.state.meId, e.ownerId)
        ravi.sync()
        assertEquals(ravi.state.meId, ravi.state.events[e.id]!!.ownerId)

        await("the day list") { shows(act, "Investor call") }
        // The "Mine" filter hides meetings owned by others. The assisted person's filter shows
        // them.
        press(act, "Mine")
        assertFalse(shows(act, "Investor call"))
        press(act, "Ravi's")
        assertTrue(shows(act, "Investor call"))
    }

    @Test
    fun acceptsThenDeclinesAnInvitation() {
        val start = Human.toEpoch(LocalDate.now().plusDays(2).atTime(15, 0))
        // The other account creates the event here and its id is read from the reply. This phone
        // learns of it only after syncNow.
        val id = ravi.act("event_save", mapOf("event_id" to 0L, "title" to "Pitch review", "start_at" to start,
            "end_at" to start + 3_600_000L, "attendee_ids" to listOf(TeamRepo.current.meId),
            "owner_id" to ravi.state.meId, "org_id" to org)).long("event_id")
        val act = launch()
        TeamRepo.syncNow()
        await("the invitation") { TeamRepo.current.events.containsKey(id) }
        // The tab's label carries the count of unanswered invitations.
        press(act, "Calendar, 1 new")
        assertTrue(visibleText(act).containsAll(listOf("Invitations", "Pitch review", "Reply")))

        press(act, "Pitch review")
        press(act, "Accept")
        await("going") { shows(act, "Going") && TeamRepo.current.myStatus(TeamRepo.current.events[id]!!) == "accepted" }
        // An answer can be changed after it is given. The server must end up holding the latest
        // one.
        press(act, "Decline")
        await("not going") { shows(act, "Not going") && TeamRepo.current.myStatus(TeamRepo.current.events[id]!!) == "declined" }
        ravi.sync()
        assertEquals("declined", ravi.state.attendeesOf(id).single { it.userId == TeamRepo.current.meId }.status)
    }
}
