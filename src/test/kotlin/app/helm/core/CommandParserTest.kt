/*
 * Checks CommandParser.parse against a fixed clock, so relative dates resolve to known days. The
 * first test walks the parser's own example list in order and expects each line to yield a set
 * Command. Calculations are matched by value through a predicate, and everything else by equality.
 * The other tests cover wake-word and filler stripping, unknown lines, meeting marks, and the
 * details read from expenses, reminders, decisions and messages.
 */
package app.helm.core

import app.helm.core.Command.AddExpense
import app.helm.core.Command.AssignTask
import app.helm.core.Command.CreateEvent
import app.helm.core.Command.DecideExpense
import app.helm.core.Command.Delegate
import app.helm.core.Command.LogContact
import app.helm.core.Command.QuerySpend
import app.helm.core.Command.ReadMessages
import app.helm.core.Command.SendMessage
import app.helm.core.Command.SetReminder
import app.helm.core.Command.StartMeeting
import app.helm.core.Command.TakeNote
import app.helm.core.Command.Unknown
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandParserTest {
    /** Wednesday 11 June 2025, 15:30. */
    private val now = LocalDateTime.of(2025, 6, 11, 15, 30)
    /**
     * From Wednesday the 11th, tomorrow is Thursday the 12th.
     */
    private val tomorrow = now.toLocalDate().plusDays(1)
    /**
     * Friday is two days after the fixed Wednesday, the 13th.
     */
    private val friday = now.toLocalDate().plusDays(2)

    /**
     * Unless a test says otherwise, the wake phrase is "hey helm", the currency INR and no meeting
     * is running.
     */
    private fun parse(line: String, wake: String = "hey helm", inMeeting: Boolean = false) =
        CommandParser.parse(line, now, wake, "INR", inMeeting)

    /** A calculation is compared by its value; the wording is the Calculator's. */
    private fun calc(v: Double) = { c: Command -> (c as Command.Calculate).result.value == v }

    @Test
    fun everyExampleParsesIntoItsCommand() {
        // linkedMapOf keeps insertion order, which the next assertion needs in order to compare
        // with the examples list.
        val expected: Map<String, Any> = linkedMapOf(
            "Add expense 1,200 rupees Uber to client visit" to AddExpense(1200.0, "INR", "Travel", "Uber", "Uber to client visit"),
            "Take a note: try annual pricing for SMBs" to TakeNote("Try annual pricing for smbs", "note", listOf("sales")),
            "Remind me to call the CA tomorrow at 11" to SetReminder("Call the ca", tomorrow.atTime(11, 0), false, false),
            "Schedule investor call with Neha Friday 4 pm for 30 minutes" to
                CreateEvent("Investor call with Neha", friday.atTime(16, 0), 30, "Neha", isFocus = false),
            "What's 18% GST on 45,000?" to calc(8100.0),
            "Runway with 60 lakh and burn of 5 lakh" to calc(12.0),
            "How much did I spend on travel this month?" to QuerySpend("Travel", SpendPeriod.MONTH),
            "What should I do next?" to Command.NextTask,
            "Start meeting with Acme" to StartMeeting("Meeting with Acme"),
            "Log call with Arjun from Accel, follow up in 2 weeks" to LogContact("Arjun", "Accel", "", now.plusWeeks(2)),
            "Block 2 hours tomorrow morning" to CreateEvent("Focus time", tomorrow.atTime(9, 0), 120, "", isFocus = true),
            "Delegate the invoice reminder to Rahul" to Delegate("The invoice reminder", "Rahul"),
            "Message Ravi: the client signed" to SendMessage("ravi the client signed", urgent = false),
            "Tell Marketing the launch moved to Monday" to SendMessage("marketing the launch moved to monday", urgent = false),
            "Read my messages" to ReadMessages(""),
            // The apostrophe goes; "priyas" still finds Priya (a trailing "s" is allowed).
            "Approve Priya's expense" to DecideExpense(true, "priyas", ""),
            "Assign the Q3 deck to Ravi by Friday" to AssignTask("The q3 deck", "Ravi", friday.atTime(9, 0)),
        )
        // The examples list must hold exactly these lines in this order, so adding or reordering
        // one there fails here until this map matches.
        assertEquals(CommandParser.examples, expected.keys.toList())
        for ((line, want) in expected) {
            val got = parse(line)
            @Suppress("UNCHECKED_CAST")
            if (want is Function1<*, *>) assertTrue("$line → $got", (want as (Command) -> Boolean)(got))
            else assertEquals(line, want, got)
        }
    }

    @Test
    fun wakeWordAndPoliteWordsAreStripped() {
        // The wake phrase and polite words such as please, "ok so" and "thank you" are removed
        // before matching, whether they come before or after the request.
        assertEquals(Command.NextTask, parse("Hey Helm, what should I do next?"))
        assertEquals(Command.NextTask, parse("ok so hey helm please what should I do next, thank you"))
        // A custom wake phrase passed in is stripped the same way.
        assertEquals(Command.ListTasks, parse("OK captain, my tasks please", wake = "ok captain"))
        // A later mention of the wake word is part of the body.
        assertEquals(TakeNote("Rename hey helm to captain", "note", emptyList()),
            parse("take a note rename hey helm to captain"))
        // Only a wake word or filler is nothing to do.
        assertEquals(Unknown("Hey Helm, please"), parse("Hey Helm, please"))
    }

    @Test
    fun linesThatAreNoCommandAreUnknown() {
        assertEquals(Unknown("The weather is lovely"), parse("The weather is lovely"))
        // "expense" without an amount stops short of a reminder or a note.
        assertEquals(Unknown("add expense for lunch"), parse("add expense for lunch"))
        // "never mind" cancels rather than coming back as Unknown.
        assertEquals(Command.Cancel, parse("never mind"))
    }

    @Test
    fun meetingMarksOnlyInsideAMeeting() {
        // In a meeting, a leading "decision" or "action item" becomes a mark on the meeting;
        // outside one, the same decision line becomes a note tagged decision.
        assertEquals(Command.MeetingMark("decision", "We go with annual pricing"),
            parse("decision we go with annual pricing", inMeeting = true))
        assertEquals(TakeNote("We go with annual pricing", "decision", listOf("sales", "decision")),
            parse("decision we go with annual pricing"))
        assertEquals(Command.MeetingMark("action", "Ravi to send the deck"),
            parse("action item Ravi to send the deck", inMeeting = true))
        // Outside a meeting an action item is a reminder, with its time read.
        assertEquals(SetReminder("Send the deck", tomorrow.atTime(9, 0), false, false),
            parse("action item send the deck tomorrow"))
        // "todo list" asks for the list; it is no action item called "List".
        assertEquals(Command.ListTasks, parse("todo list"))
    }

    @Test
    fun expensesRemindersAndDecisionsReadTheirDetails() {
        // With no currency word the currency stays null rather than taking the default INR.
        assertEquals(AddExpense(500.0, null, "Food", "Swiggy", "Lunch on swiggy"), parse("spent 500 on lunch on swiggy"))
        // 2.5 lakh is 250,000, and "dollars" sets USD.
        assertEquals(AddExpense(2.5e5, "USD", "Software", "Aws", "Aws"), parse("paid 2.5 lakh dollars for aws"))
        assertEquals(SetReminder("Pay rent", null, false, false), parse("remind me to pay rent"))
        // From Wednesday the 11th the next Monday is five days on, the 16th; the third argument is
        // true for this repeating "every monday" line.
        assertEquals(SetReminder("Team sync", now.toLocalDate().plusDays(5).atTime(10, 0), true, false),
            parse("remind me team sync every monday at 10"))
        // The apostrophe is dropped from the name, and the text after "because" is kept as the
        // reason, capitalised.
        assertEquals(DecideExpense(false, "ravis", "No receipt"), parse("reject ravi's expense because no receipt"))
        // "all pending expenses" is passed on as the name "all".
        assertEquals(DecideExpense(true, "all", ""), parse("approve all pending expenses"))
        // A leading "urgent" sets the urgent flag, and the recipient stays in the lower-cased
        // message text.
        assertEquals(SendMessage("ravi call me back", urgent = true), parse("urgent message to Ravi call me back"))
        // "what's on tomorrow" asks for the agenda of Thursday the 12th.
        assertEquals(Command.Agenda(tomorrow), parse("what's on tomorrow"))
    }
}
