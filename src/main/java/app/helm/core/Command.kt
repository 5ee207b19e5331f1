/*
 * Defines the closed set of command variants, each an immutable value whose fields carry that
 * request's parameters. Because Command is sealed, a Kotlin when over it can be checked for
 * exhaustiveness, so adding a variant makes every exhaustive when fail to compile until it handles
 * the new case.
 */
package app.helm.core

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Typed commands.
 */
sealed interface Command {
    /**
     * Currency is nullable while amount is a plain Double, so consumers must handle an expense
     * with no currency.
     */
    data class AddExpense(val amount: Double, val currency: String?, val category: String, val merchant: String, val note: String) : Command
    data class QuerySpend(val category: String?, val period: SpendPeriod) : Command
    /**
     * The two repeat flags are independent, and nothing in this type stops both being true, so
     * each consumer decides which one wins.
     */
    data class SetReminder(val text: String, val at: LocalDateTime?, val repeatWeekly: Boolean, val repeatDaily: Boolean) : Command
    data class Agenda(val date: LocalDate) : Command
    data class TakeNote(val text: String, val kind: String, val tags: List<String>) : Command
    data class CreateEvent(val title: String, val start: LocalDateTime?, val minutes: Int, val person: String, val isFocus: Boolean) : Command
    data class SendMessage(val rest: String, val urgent: Boolean) : Command
    data class ReadMessages(val from: String) : Command
    data class AssignTask(val task: String, val person: String, val at: LocalDateTime?) : Command
    data class Delegate(val task: String, val person: String) : Command
    data class CompleteTask(val query: String) : Command
    /**
     * Variants with no parameters are data objects: each is a single shared instance, with
     * equality and toString generated from its type.
     */
    data object ListTasks : Command
    data object NextTask : Command
    data class DecideExpense(val approve: Boolean, val who: String, val reason: String) : Command
    data object PendingApprovals : Command
    data class StartMeeting(val title: String) : Command
    data class MeetingMark(val kind: String, val text: String) : Command
    data class LogContact(val name: String, val org: String, val note: String, val followUpAt: LocalDateTime?) : Command
    data class Calculate(val result: CalcResult) : Command
    data object DailyBrief : Command
    data object CloseDay : Command
    data object WeeklyReview : Command
    data object EndMeeting : Command
    data class Unknown(val text: String) : Command
    data object Cancel : Command
    data object Help : Command
}
