/*
 * Types assistant commands on the Today command bar of MainActivity and checks the reply text, the
 * reply card, and the data each command leaves in Store or on the team server. ask() notes the
 * size of Store.current.log, types the line, then waits for a new log entry that heard exactly
 * that line. When a card is expected, it also waits for Assistant.last to match that entry and for
 * the card's text to appear on screen. Tests that need a second person call withRavi before
 * launching, which builds an org owned by the phone's user. Reminder checks read the Robolectric
 * shadows of AlarmManager and NotificationManager rather than waiting for real time.
 */
package app.helm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.helm.core.Human
import app.helm.data.Assistant
import app.helm.data.Reply
import app.helm.data.Store
import app.helm.phone.press
import app.helm.phone.say
import app.helm.phone.screen
import app.helm.phone.visibleText
import app.helm.reminders.Reminders
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import app.helm.ui.ChatPage
import app.helm.ui.DayDialView
import app.helm.ui.MonthView
import app.helm.ui.NotesPage
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Today's command bar: each job typed as a user would, answered on the reply card. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private lateinit var app: HelmApplication
    /**
     * Each test assigns this before calling ask(), which types into it.
     */
    private lateinit var act: MainActivity
    private lateinit var ravi: TeamClient
    /**
     * Set by withRavi; it stays 0 in tests that never call it.
     */
    private var org = 0L

    @Before fun setUp() { app = freshApp(); signUp() }

    /**
     * Read on each use, so dates follow the clock at the moment of the check.
     */
    private val today get() = LocalDate.now()
    private fun me() = TeamRepo.current.meId

    /** My organisation, with Ravi Kumar (another phone) in it. */
    private fun withRavi() {
        ravi = someone("Ravi Kumar")
        org = orgOf(TeamRepo.client, ravi)
    }

    /** Types [line] on the command bar and waits for its reply (and, on Today, its card). */
    private fun ask(line: String, card: Boolean = true): Reply {
        // The log length before typing, so an older entry with the same line cannot satisfy the
        // wait.
        val n = Store.current.log.size
        say(act, line)
        await("the reply to \"$line\"") {
            val log = Store.current.log
            // With card on, Assistant.last must carry this line's reply, so the card from the
            // previous command is not mistaken for this one.
            log.size > n && log.last().heard == line && (!card || Assistant.last.value?.text == log.last().reply)
        }
        val r = Assistant.last.value!!
        if (card) await("the card \"${r.text}\"") { visibleText(act).contains(r.text) }
        return r
    }

    /**
     * Keeps only alarms whose PendingIntent carries the reminder action, so any other alarms are
     * ignored.
     */
    private fun reminderAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == Reminders.ACTION_REMIND }
    private fun alarmOf(taskId: String) = reminderAlarms().filter { shadowOf(it.operation).savedIntent.data.toString() == "helm://task/$taskId" }

    // Job 6
    @Test
    fun aTypedCommandGetsAReplyCardWithUndoAndShare() {
        act = launch()
        // The amount 1,200 is read as 1200, and the category comes back as Travel.
        val r = ask("Add expense 1,200 rupees Uber to client visit")
        assertEquals("Logged 1,200 rupees for Travel.", r.text)
        assertTrue(visibleText(act).contains("₹1,200 · Travel · Uber · Uber to client visit"))
        assertEquals(1200.0, Store.current.expenses.single().amount, 0.0)

        // Undo removes the expense just logged and replies "Undone."
        press(act, "Undo")
        await("undone") { Store.current.expenses.isEmpty() && visibleText(act).contains("Undone.") }

        ask("weekly review")
        press(act, "Send message")
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The review reports zero tasks done, because nothing was completed in this test.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Weekly review\n• 0 tasks done"))

        press(act, "Dismiss")
        await("no card") { !visibleText(act).contains("Send message") }
    }

    // Job 7
    @Test
    fun expensesOnThePhoneThenToTheOrgForApproval() {
        act = launch()
        // With no org yet, the expense stays on the phone in Store.
        assertEquals("Logged 500 rupees for Food.", ask("spent 500 on lunch at Swiggy").text)
        assertEquals("Swiggy", Store.current.expenses.single().merchant)
        assertEquals("You spent 500 rupees on Food this month.", ask("how much did I spend on food this month?").text)

        // Inside an org the expense goes to the server; the owner approves their own.
        withRavi()
        // Now that the phone is in an org, the same kind of command sends the expense to the
        // server, where it appears under TeamRepo.
        assertEquals("Logged 1,200 rupees for Travel.", ask("add expense 1,200 rupees Uber to client visit").text)
        assertEquals("approved", TeamRepo.current.expenses.values.single { it.userId == me() }.status)
        // The month total here is 1,200, the org expense, not 1,700 including the earlier 500 kept
        // on the phone.
        assertEquals("You spent 1,200 rupees this month.", ask("how much did I spend this month").text)

        val lunch = ravi.act("expense_add", mapOf("org_id" to org, "amount" to 800.0, "category" to "Food", "note" to "Team lunch")).long("expense_id")
        syncMe()
        val pending = ask("pending approvals")
        // Only ravi's 800 claim is pending, because the owner's own claim was approved at once.
        assertEquals("1 expense needs your approval: Ravi, 800 rupees.", pending.text)
        assertEquals("Ravi Kumar · ₹800 · Food · Team lunch", pending.detail)
        // A reject with no reason comes back with ok false; the next line, which gives a reason,
        // goes through.
        assertFalse(ask("reject Ravi's expense").ok)
        // The text after "because" becomes the reason, which the ravi client later reads as "No
        // receipt".
        assertEquals("Rejected Ravi, 800 rupees.", ask("reject Ravi's expense because no receipt").text)
        val cab = ravi.act("expense_add", mapOf("org_id" to org, "amount" to 2500.0, "category" to "Travel")).long("expense_id")
        syncMe()
        // With the lunch claim already rejected, the only pending claim is the 2,500 one, so that
        // is the one approved.
        assertEquals("Approved Ravi, 2,500 rupees.", ask("approve Ravi's expense").text)

        ravi.sync()
        assertEquals(listOf("rejected", "No receipt"), ravi.state.expenses[lunch]!!.let { listOf(it.status, it.reason) })
        assertEquals("approved", ravi.state.expenses[cab]!!.status)
        assertEquals("Nothing waiting for your approval.", ask("pending approvals").text)
    }

    // Job 8
    @Test
    fun remindersAndTasks() {
        // Granted up front, so the reminder notification can be found in the shadow
        // NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        withRavi()
        act = launch()
        // A bare 11 resolves to 11 am, and the title is sentence-cased, so CA becomes "ca".
        assertEquals("Reminder set: Call the ca, tomorrow at 11 am.", ask("remind me to call the CA tomorrow at 11").text)
        val call = Store.current.tasks.single()
        // Exactly one alarm exists for this task, set at its due time.
        val alarm = alarmOf(call.id).single()
        assertEquals(Human.toEpoch(today.plusDays(1).atTime(11, 0)), alarm.triggerAtTime)
        assertEquals(call.dueAt, alarm.triggerAtTime)
        // Sending the PendingIntent by hand fires the reminder now instead of tomorrow.
        alarm.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        await("the reminder") { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Call the ca" } }
        assertEquals("Due 11 am", nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Call the ca" }
            .extras.getString(Notification.EXTRA_TEXT))

        // A second task due today; together with the task ravi assigns, the open count becomes 3.
        ask("remind me to file GST today")
        ravi.act("task_save", mapOf("title" to "Review the roadmap", "assignee_id" to me(), "org_id" to org))
        syncMe()
        assertEquals("You have 3 open tasks.", ask("my tasks").text)
        assertEquals("Next: File gst.", ask("what should I do next").text)

        // The roadmap task lives in TeamRepo and the call task in Store, and "done with" finds
        // each in its own place.
        assertEquals("Done: Review the roadmap.", ask("done with the roadmap").text)
        assertTrue(TeamRepo.current.tasks.values.single { it.title == "Review the roadmap" }.done)
        assertEquals("Done: Call the ca.", ask("done with call the CA").text)
        assertTrue(Store.current.tasks.single { it.id == call.id }.done)
        // Completing the task also cancels its alarm.
        assertTrue(alarmOf(call.id).isEmpty())

        // Close the day: what was due today moves to tomorrow at 10.
        val tomorrow10 = Human.toEpoch(today.plusDays(1).atTime(10, 0))
        // Only File gst was due today and still open, so one task moves.
        assertEquals("Day closed. 1 task moved to tomorrow at 10 am.", ask("close my day").text)
        assertEquals(tomorrow10, Store.current.tasks.single { it.title == "File gst" }.dueAt)
        // The call's alarm is already gone, so the moved task's alarm at 10 am tomorrow is the
        // only reminder alarm left.
        assertEquals(listOf(tomorrow10), reminderAlarms().map { it.triggerAtTime })

        // Assigning and delegating hand the task to Ravi; a delegated one is tracked here too.
        val friday = Human.toEpoch(today.with(TemporalAdjusters.next(DayOfWeek.FRIDAY)).atTime(9, 0))
        // "by Friday" is expected to mean next Friday at 9 am, the value in friday; only the start
        // of the reply is checked.
        assertTrue(ask("assign the Q3 deck to Ravi by Friday").text.startsWith("Assigned “The q3 deck” to Ravi, due "))
        // Delegating also keeps a copy on this phone with source followup, so the task can be
        // tracked.
        assertEquals("Delegated “The invoice reminder” to Ravi. I'll track it.", ask("delegate the invoice reminder to Ravi").text)
        assertEquals("followup", Store.current.tasks.single { it.title == "The invoice reminder" }.source)
        ravi.sync()
        // A delegated task is due two days out at 10.
        assertEquals(mapOf("The q3 deck" to friday / 60_000, "The invoice reminder" to Human.toEpoch(today.plusDays(2).atTime(10, 0)) / 60_000),
            ravi.state.myTasks().associate { it.title to it.dueAt / 60_000 })
    }

    // Job 9
    @Test
    fun notesIdeasAndDecisionsOnTheNotesPage() {
        act = launch()
        // Each command's prefix picks the kind, and the three are stored as note, idea and
        // decision in that order.
        assertEquals("Noted.", ask("take a note: try annual pricing for SMBs").text)
        assertEquals("Idea saved.", ask("idea: a referral program for CAs").text)
        assertEquals("Decision logged.", ask("decision we hire two engineers").text)
        assertEquals(listOf("note", "idea", "decision"), Store.current.notes.map { it.kind })

        press(act, "Notes")
        await("the Notes page") { act.stackTop() is NotesPage }
        val shown = visibleText(act)
        // Tags show as their own text lines, and the decision carries a topic tag plus #decision.
        for (line in listOf("Try annual pricing for smbs", "#sales", "A referral program for cas", "#idea",
                "We hire two engineers", "#hiring  #decision"))
            assertTrue(line, shown.contains(line))
        assertTrue(shown.any { it.startsWith("Idea, today at ") })
    }

    // Job 10
    @Test
    fun calendarByText() {
        withRavi()
        act = launch()
        // "with Ravi" adds that user as an attendee and stays in the title.
        val call = ask("schedule investor call with Ravi tomorrow at 4 pm for 30 minutes")
        assertEquals("Booked Investor call with Ravi, tomorrow at 4 pm for 30 min.", call.text)
        val e = TeamRepo.current.events.values.single { it.title == "Investor call with Ravi" }
        assertEquals(Human.toEpoch(today.plusDays(1).atTime(16, 0)), e.startAt)
        assertEquals(30 * 60_000L, e.endAt - e.startAt)
        // Removing me() from the attendee ids must leave only ravi's id.
        assertEquals(listOf(ravi.state.meId), TeamRepo.current.attendeesOf(e.id).map { it.userId } - me())

        // "tomorrow morning" resolves to 9 am, and "2 hours" becomes a 2 hr block titled Focus
        // time.
        assertEquals("Booked Focus time, tomorrow at 9 am for 2 hr.", ask("block 2 hours tomorrow morning").text)
        val agenda = ask("what's on tomorrow")
        assertEquals("2 meetings tomorrow.", agenda.text)
        // The detail lists the day's events in start order, one per line.
        assertEquals("9 am  Focus time\n4 pm  Investor call with Ravi", agenda.detail)
    }

    // Job 11
    @Test
    fun messagesByText() {
        withRavi()
        act = launch()
        // The colon splits the recipient from the message, and openConv is the conversation id
        // reused below.
        val sent = ask("message Ravi: the client signed")
        assertEquals("Sent to Ravi.", sent.text)
        ravi.sync()
        assertEquals("The client signed", ravi.state.messages[sent.openConv]!!.last().text)

        // "urgent" sets the priority flag on the message.
        assertEquals("Priority ping sent to Ravi.", ask("urgent message to Ravi call me back").text)
        ravi.sync()
        assertTrue(ravi.state.messages[sent.openConv]!!.last().let { it.priority && it.text == "Call me back" })

        ravi.send(sent.openConv, "Great news, on my way")
        syncMe()
        // The reply from ravi counts as one unread message until it is read out.
        assertEquals(1, TeamRepo.current.unread(sent.openConv))
        assertEquals("Ravi says: Great news, on my way", ask("read my messages").text)
        // Reading the messages aloud marks the conversation as read.
        assertEquals(0, TeamRepo.current.unread(sent.openConv))

        press(act, "Open chat")
        await("the chat") { act.stackTop() is ChatPage }
    }

    // Job 12
    @Test
    fun aLoggedCallComesBackAsAFollowUp() {
        act = launch()
        val r = ask("log call with Arjun from Accel about the seed round, follow up today")
        // "follow up today" schedules the follow-up for 10 am today.
        assertEquals("Logged Arjun (Accel). Follow up today at 10 am.", r.text)
        assertEquals("The seed round", r.detail)
        // Today's list catches up on its next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        await("the follow-up") { visibleText(act).contains("Follow up with Arjun (Accel)") }

        ask("log call with Neha from Sequoia, follow up in 2 weeks")
        // Ranking as of two weeks and one minute from now shows the second follow-up has come due
        // by then.
        val soon = Assistant.rankNow(LocalDateTime.now().plusWeeks(2).plusMinutes(1)).map { it.title }
        assertTrue(soon.toString(), "Follow up with Neha (Sequoia)" in soon)
    }

    // Job 13 (the Calculator's rules are in core/CalculatorTest)
    @Test
    fun calculatesOnTheBar() {
        act = launch()
        val r = ask("What's 18% GST on 45,000?")
        // 18% of 45,000 is 8,100, and 45,000 + 8,100 = 53,100.
        assertEquals("8,100 rupees GST. Total with GST is 53,100 rupees.", r.text)
        assertTrue(visibleText(act).contains("₹8,100 · 18% GST on ₹45,000 · total ₹53,100"))
    }

    // Job 14
    @Test
    fun rituals() {
        act = launch()
        ask("remind me to file GST today")
        // The greeting depends on the time of day, so the expected text is built from
        // Human.greeting at now.
        assertEquals("${Human.greeting(LocalDateTime.now())}, Maya. No meetings today. First focus: File gst.", ask("good morning").text)
        val week = ask("weekly review")
        // One open task, File gst, with nothing done and nothing spent.
        assertEquals("Your week: 0 tasks done, 1 open, 0 rupees spent.", week.text)
        assertTrue(week.detail, week.detail.startsWith("• 0 tasks done\n• 1 open task, "))
        val help = ask("help")
        assertEquals("Here's what I can do.", help.text)
        assertTrue(visibleText(act).any { it.contains("• Remind me to call the CA tomorrow at 11\n") })
        // Undo reverts the reminder, the last command that changed data, so no tasks remain.
        assertEquals("Undone.", ask("undo").text)
        assertTrue(Store.current.tasks.isEmpty())
    }

    // Job 15
    @Test
    fun aMeetingSavesItsNoteAndHandsOutActionItems() {
        withRavi()
        act = launch()
        // card is false because this command opens the meeting screen instead of a Today card.
        ask("start meeting with Acme", card = false)
        await("the meeting screen") { visibleText(act).containsAll(listOf("Capturing notes on this phone", "Meeting with Acme")) }
        for ((kind, text) in listOf("Action" to "Ravi to send the deck", "Action" to "book the venue",
                "Decision" to "we go with annual pricing", "Note" to "Acme wants SSO first")) {
            // Each step waits for marks to grow by one, so the next press cannot run ahead of the
            // last mark.
            val n = Store.current.meeting!!.marks.size
            press(act, kind)
            say(act, text)
            await("the mark \"$text\"") { Store.current.meeting!!.marks.size == n + 1 }
        }
        await("the marks on screen") { visibleText(act).contains("We go with annual pricing") }

        press(act, "End and save meeting")
        // Ending the meeting clears Store.current.meeting and saves it as a note.
        await("the saved meeting") { Store.current.meeting == null && visibleText(act).any { it.startsWith("Saved “Meeting with Acme”") } }
        assertEquals("Saved “Meeting with Acme”: 2 actions, 1 decision.", Assistant.last.value!!.text)
        val note = Store.current.notes.single()
        assertEquals(listOf("meeting", "Meeting with Acme"), listOf(note.kind, note.title))
        // Marks are grouped by kind under headings and sentence-cased.
        assertTrue(note.text, note.text.endsWith("Actions\n• Ravi to send the deck\n• Book the venue\n\n" +
            "Decisions\n• We go with annual pricing\n\nNotes\n• Acme wants sso first"))
        // Ravi's item became his task; mine stays on my list.
        assertEquals("meeting", Store.current.tasks.single { it.title == "Book the venue" }.source)
        ravi.sync()
        // The leading name and "to" are dropped, leaving "Send the deck" on ravi's list.
        assertEquals(listOf("Send the deck"), ravi.state.myTasks().map { it.title })
        assertTrue(visibleText(act).contains("Send message"))
    }

    // Job 16
    @Test
    fun todayShowsSuggestionsTheDialAndComingUp() {
        withRavi()
        val dayStart = Human.toEpoch(today.atStartOfDay())
        // A five-minute event at the start of today, owned by this phone's user.
        TeamRepo.blocking { it.act("event_save", mapOf("title" to "Standup", "start_at" to dayStart, "end_at" to dayStart + 300_000L, "org_id" to org)) }
        val at = Human.toEpoch(today.plusDays(1).atTime(15, 0))
        // The ravi client's event tomorrow lists this phone's user as an attendee, which is why
        // Today offers a Reply for it.
        ravi.act("event_save", mapOf("title" to "Pricing review", "start_at" to at, "end_at" to at + 3_600_000L,
            "attendee_ids" to listOf(me()), "org_id" to org))
        syncMe()
        Assistant.handle("remind me to file GST today")
        act = launch()
        await("Today") { visibleText(act).containsAll(listOf("File gst", "Reply to Pricing review", "Coming up", "Pricing review", "Reply")) }
        assertTrue(visibleText(act).contains("tomorrow at 3 pm with Ravi · Ravi's calendar"))
        // The dial holds only today's Standup, not tomorrow's review.
        assertEquals(listOf("Standup"), screen(act).filterIsInstance<DayDialView>().single().events.map { it.title })

        press(act, "Mark File gst as done")
        // The ticked-off task leaves the Today list.
        await("the task ticked off") { Store.current.tasks.single().done && !visibleText(act).contains("File gst") }
        press(act, "Reply to Pricing review")
        await("the calendar") { screen(act).any { it is MonthView } }
        // Reply shows the month calendar with no page stacked on top.
        assertNull(act.stackTop())
    }
}
