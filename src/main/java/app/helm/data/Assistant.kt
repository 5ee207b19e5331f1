package app.helm.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.helm.core.CalendarItem
import app.helm.core.Command
import app.helm.core.CommandParser
import app.helm.core.Contact
import app.helm.core.Expense
import app.helm.core.Fmt
import app.helm.core.Human
import app.helm.core.Normalizer
import app.helm.core.Note
import app.helm.core.SpendPeriod
import app.helm.core.Suggestion
import app.helm.core.SuggestionEngine
import app.helm.core.Task
import app.helm.core.newId
import app.helm.reminders.Reminders
import app.helm.team.JObj
import app.helm.team.TeamRepo
import app.helm.team.TeamResolve
import app.helm.team.TeamState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs each typed or spoken line: [CommandParser] turns it into a [Command], and [execute] carries
 * it out on the phone (through [Store]) or on the team server (through [TeamRepo]). The latest
 * reply is published on [last]; the latest undo is kept for "undo".
 */
@SuppressLint("StaticFieldLeak")
object Assistant {
    private const val DAY = 86_400_000L

    lateinit var app: Context private set
    val main = Handler(Looper.getMainLooper())
    val zone: ZoneId get() = ZoneId.systemDefault()

    private val worker = Executors.newSingleThreadExecutor(AssistantWorkerFactory)
    private val _last = MutableStateFlow<Reply?>(null)
    /** The reply on screen; null once dismissed. */
    val last: StateFlow<Reply?> = _last.asStateFlow()
    /** The undo of the last reply that had one; "undo" runs it once. */
    @Volatile private var undo: (() -> Unit)? = null

    fun init(context: Context) { app = context.applicationContext }
    fun ts(): TeamState = TeamRepo.current
    fun post(r: Reply?) { _last.value = r }
    fun appendTranscript(text: String) = Store.update(TranscriptAppender(text))

    /** Team events as calendar rows; the app keeps no other calendar. */
    fun calendar(from: Long, to: Long): List<CalendarItem> = TeamRepo.calendarItems(from, to)

    /** Handles [text] on the worker thread; [done] gets the reply on the main thread. */
    fun handleAsync(text: String, done: (Reply) -> Unit = {}) = worker.execute(AssistantHandleAsync(text, done))

    /** Parses and runs one line, then logs and publishes the reply. Blocks, so not on the main thread. */
    fun handle(raw: String): Reply {
        val now = LocalDateTime.now()
        val s = Store.current
        val r = runCatching {
            execute(CommandParser.parse(raw, now, s.profile.wakeWord, cur(), s.meeting != null), now, raw)
        }.getOrElse { Reply(TeamRepo.friendly(it), ok = false) }
        r.undo?.let { undo = it }
        Store.update(AppendExchange(raw, r))
        post(r)
        return r
    }

    /** What to do now: the local ranking plus team tasks, invitations, approvals and club requests. */
    fun rankNow(now: LocalDateTime): List<Suggestion> {
        val s = Store.current
        val ts = ts()
        val t0 = Human.toEpoch(now, zone)
        val dayEnd = Human.toEpoch(now.toLocalDate().plusDays(1).atStartOfDay(), zone)
        // The last 3 hours feed the break nudge; the week ahead finds the next meeting.
        val out = SuggestionEngine.rank(s.tasks, calendar(t0 - 3 * 3_600_000L, t0 + 7 * DAY), s.profile.goals,
            s.notes, s.expenses, s.contacts, now, zone).toMutableList()
        for (t in ts.myTasks().filter { !it.done }) {
            val due = t.dueAt.takeIf { it > 0 }
            val reason = listOfNotNull(if (t.creatorId != ts.meId) "from ${ts.first(t.creatorId)}" else null,
                due?.let { if (it < t0) "overdue" else "due " + Human.at(it, now, zone) }).joinToString(" · ")
            out += Suggestion(t.title, reason.ifBlank { "team task" }, taskId = "team:${t.id}",
                score = when { due == null -> 10; due < t0 -> 40; due < dayEnd -> 25; else -> 10 })
        }
        for (e in ts.events.values.filter { !it.cancelled && it.startAt > t0 && ts.myStatus(it) == "pending" }) {
            out += Suggestion("Reply to ${e.title}", "${ts.first(e.ownerId)} invited you, ${Human.at(e.startAt, now, zone)}", score = 30)
        }
        ts.allPendingApprovals().size.takeIf { it > 0 }?.let {
            out += Suggestion("Review ${Human.plural(it, "expense approval")}", "waiting for your decision", score = 35)
        }
        ts.incomingRequests.takeIf { it.isNotEmpty() }?.let {
            out += Suggestion(if (it.size == 1) "Do you want to connect with ${ts.name(it[0].other(ts.meId))}?"
                else "${it.size} people want to connect", "club requests", score = 20)
        }
        return out.sortedWith(AssistantRankNowComparator())
    }

    /** Ticks a local task off: its alarm goes, and a weekly task comes back a week later. */
    fun completeTask(id: String) {
        val t = Store.current.tasks.firstOrNull { it.id == id } ?: return
        Store.update(CompleteTaskState(id))
        Reminders.cancel(app, t)
        if (t.repeatWeekly) {
            val next = t.copy(id = newId(), dueAt = t.dueAt?.let { Human.toEpoch(Human.toLocal(it, zone).plusWeeks(1), zone) }, done = false)
            Store.update(AddNextTask(next))
            Reminders.schedule(app, next)
        }
    }

    private fun execute(cmd: Command, now: LocalDateTime, raw: String): Reply {
        val s = Store.current
        val ts = ts()
        val org = ts.org
        val today = now.toLocalDate()
        return when (cmd) {
            is Command.AddExpense -> {
                val cur = cmd.currency ?: cur()
                val said = "${Fmt.spokenMoney(cmd.amount, cur)} for ${cmd.category}"
                val detail = listOf(Fmt.money(cmd.amount, cur), cmd.category, cmd.merchant, cmd.note).filter { it.isNotBlank() }.joinToString(" · ")
                if (org == null) {
                    val e = Expense(amount = cmd.amount, currency = cur, category = cmd.category, merchant = cmd.merchant, note = cmd.note)
                    Store.update(AppendExpense(e))
                    Reply("Logged $said.", detail, undo = ExpenseRemoveUpdate(e))
                } else {
                    val r = act("expense_add", mapOf("org_id" to org.id, "amount" to cmd.amount, "category" to cmd.category,
                        "merchant" to cmd.merchant, "note" to cmd.note, "dept_id" to (ts.deptsOfUser(org.id, ts.meId).singleOrNull()?.id ?: 0L)))
                    Reply(if (r.str("status") == "approved") "Logged $said." else "Sent $said for approval.", detail, undo = ExpenseCancelRun(r))
                }
            }
            is Command.QuerySpend -> {
                val (label, from, to) = period(cmd.period, today)
                val byCat = spend(from, to).filterKeys { cmd.category == null || it == cmd.category }
                Reply("You spent ${Fmt.spokenMoney(byCat.values.sum(), cur())}${cmd.category?.let { " on $it" }.orEmpty()} $label.",
                    byCat.entries.sortedWith(AssistantSpendComparator()).joinToString("\n", transform = AssistantSpendLine(cur())))
            }
            is Command.SetReminder -> {
                val t = Task(title = cmd.text, dueAt = cmd.at?.let { Human.toEpoch(it, zone) }, repeatWeekly = cmd.repeatWeekly)
                Store.update(AddReminderTask(t))
                Reminders.schedule(app, t)
                Reply(if (cmd.at == null) "Added to your tasks: ${t.title}." else "Reminder set: ${t.title}, ${Human.at(cmd.at, now)}.",
                    if (cmd.repeatWeekly) "Every week" else "", undo = TaskRemoveUpdate(t))
            }
            is Command.Agenda -> dayItems(cmd.date).let { Reply(meetings(it.size, cmd.date, today) + ".", it.joinToString("\n", transform = BriefLine)) }
            is Command.TakeNote -> {
                val n = Note(text = cmd.text, tags = cmd.tags, kind = cmd.kind)
                Store.update(AddNoteState(n))
                Reply(when (cmd.kind) { "idea" -> "Idea saved."; "decision" -> "Decision logged."; else -> "Noted." },
                    cmd.tags.joinToString("  ", transform = HashtagText), undo = NoteRemoveUpdate(n))
            }
            is Command.CreateEvent -> {
                val start = cmd.start ?: return fail("When should I schedule it?")
                val who = if (cmd.isFocus) null else TeamResolve.person(ts, cmd.person)
                val at = Human.toEpoch(start, zone)
                val id = act("event_save", mapOf("event_id" to 0L, "title" to cmd.title, "place" to "", "notes" to "",
                    "start_at" to at, "end_at" to at + cmd.minutes * 60_000L, "attendee_ids" to listOfNotNull(who),
                    "owner_id" to ts.meId, "org_id" to (org?.id ?: 0L))).long("event_id")
                Reply("Booked ${cmd.title}, ${Human.at(start, now)} for ${Human.duration(cmd.minutes)}.",
                    if (cmd.person.isNotBlank() && who == null) "I couldn't find ${cmd.person} in your team, so they aren't invited." else "",
                    undo = if (id > 0) undoAct("event_cancel", mapOf("event_id" to id)) else null)
            }
            is Command.SendMessage -> {
                val sp = TeamResolve.split(ts, cmd.rest, original = raw) ?: return fail("Who should I send that to?")
                val conv = when (val tg = sp.target) {
                    is TeamResolve.Target.PersonT -> TeamRepo.blocking { it.directChat(tg.userId) }
                    is TeamResolve.Target.ConvT -> tg.convId
                }
                TeamRepo.blocking { it.send(conv, sp.text, cmd.urgent) }
                Reply("${if (cmd.urgent) "Priority ping sent" else "Sent"} to ${TargetTitle(ts)(sp.target)}.", QuotedText(sp.text), openConv = conv)
            }
            is Command.ReadMessages -> {
                val from = TeamResolve.person(ts, cmd.from)
                if (cmd.from.isNotBlank() && from == null) return fail("I couldn't find ${cmd.from}.")
                // Unread as TeamState counts it: others' delivered messages past my read mark, muted chats skipped.
                val msgs = ts.visibleConvs().filter { !it.muted }.flatMap { c ->
                    ts.messages[c.id].orEmpty().filter { it.senderId != ts.meId && it.ver > c.readVer && it.state != "sending" }
                }.filter { from == null || it.senderId == from }.sortedWith(AssistantReadMessagesComparator())
                val convs = msgs.map { it.convId }.distinct()
                convs.forEach { id -> TeamRepo.blocking { it.markRead(id) } }
                if (msgs.isEmpty()) Reply("No new messages.")
                else Reply(msgs.joinToString("\n", transform = AssistantReadMessagesSpoken(ts)), openConv = convs.singleOrNull() ?: 0L)
            }
            is Command.AssignTask -> {
                val who = TeamResolve.person(ts, cmd.person)
                val due = cmd.at ?: defaultDue(now)
                if (org != null && who != null) {
                    Reply("Assigned “${cmd.task}” to ${ts.first(who)}, due ${Human.at(due, now)}.", undo = assign(cmd.task, who, org.id, due))
                } else {
                    // Nobody to give it to: it stays on my own list.
                    val t = Task(title = cmd.task, dueAt = cmd.at?.let { Human.toEpoch(it, zone) }, person = cmd.person)
                    Store.update(AddTask(t))
                    Reminders.schedule(app, t)
                    Reply("I couldn't find ${cmd.person} in your team, so it's on your own list.", cmd.task, ok = false, undo = TaskRemoveUpdate(t))
                }
            }
            is Command.Delegate -> {
                // A local copy tracks what I handed off; it ranks as "you promised it".
                val who = TeamResolve.person(ts, cmd.person)
                val t = Task(title = cmd.task, person = cmd.person, source = "followup")
                Store.update(AddDelegatedTask(t))
                val team = if (org != null && who != null) assign(cmd.task, who, org.id, defaultDue(now)) else null
                Reply(if (team != null) "Delegated “${cmd.task}” to ${cmd.person}. I'll track it." else "I'll track it: ${cmd.task} → ${cmd.person}.",
                    undo = { TaskRemoveUpdate(t)(); team?.invoke() })
            }
            is Command.CompleteTask -> {
                val local = best(s.tasks.filter { !it.done }, cmd.query) { it.title }
                val team = best(ts.myTasks().filter { !it.done }, cmd.query) { it.title }
                when {
                    local != null && local.second >= (team?.second ?: 0) -> {
                        completeTask(local.first.id)
                        Reply("Done: ${local.first.title}.", undo = CompleteByNameUpdate(local))
                    }
                    team != null -> {
                        act("task_done", mapOf("task_id" to team.first.id, "done" to true))
                        Reply("Done: ${team.first.title}.", undo = undoAct("task_done", mapOf("task_id" to team.first.id, "done" to false)))
                    }
                    else -> fail("I couldn't find that task.", cmd.query)
                }
            }
            Command.ListTasks -> {
                val items = (s.tasks.filter { !it.done }.map { it.title to it.dueAt } +
                    ts.myTasks().filter { !it.done }.map { it.title to it.dueAt.takeIf { d -> d > 0 } }).sortedBy { it.second ?: Long.MAX_VALUE }
                Reply(if (items.isEmpty()) "You have no open tasks." else "You have ${Human.plural(items.size, "open task")}.",
                    items.take(15).joinToString("\n", transform = ExecuteLineFormatter(now)))
            }
            Command.NextTask -> rankNow(now).firstOrNull()?.let { Reply("Next: ${it.title}.", it.reason) } ?: Reply("Nothing pressing.")
            is Command.DecideExpense -> {
                val all = ts.allPendingApprovals()
                val who = TeamResolve.person(ts, cmd.who)
                val pick = when (cmd.who) {
                    "all" -> all
                    "" -> listOfNotNull(all.maxByOrNull { it.created })
                    else -> all.filter { it.userId == who || ts.name(it.userId).contains(cmd.who, ignoreCase = true) }
                }
                when {
                    pick.isEmpty() -> fail(if (all.isEmpty()) "Nothing waiting for your approval." else "I couldn't find that expense.")
                    !cmd.approve && cmd.reason.isBlank() -> fail("Why reject it? Say “reject … because …”.")
                    else -> {
                        for (e in pick) act("expense_decide", if (cmd.approve) mapOf("expense_id" to e.id, "approve" to true)
                            else mapOf("expense_id" to e.id, "approve" to false, "reason" to cmd.reason))
                        Reply("${if (cmd.approve) "Approved" else "Rejected"} ${pick.singleOrNull()?.let(SpokenExpense) ?: Human.plural(pick.size, "expense")}.",
                            pick.joinToString("\n", transform = ExpenseLine))
                    }
                }
            }
            Command.PendingApprovals -> ts.allPendingApprovals().let { all ->
                if (all.isEmpty()) Reply("Nothing waiting for your approval.")
                else Reply("${Human.plural(all.size, "expense")} ${if (all.size == 1) "needs" else "need"} your approval: " +
                    all.joinToString("; ", transform = SpokenExpense) + ".", all.joinToString("\n", transform = ExpenseLine))
            }
            is Command.StartMeeting -> {
                // The event in progress, or one starting within 10 minutes, names an untitled meeting.
                val t0 = Human.toEpoch(now, zone)
                val current = calendar(t0, t0 + 600_000L).firstOrNull()
                val title = if (cmd.title == "Meeting" && current != null) current.title else cmd.title
                Store.update(StartMeetingState(title, current))
                Reply("Recording “$title”. Say “end meeting” to save.")
            }
            is Command.MeetingMark -> {
                Store.update(MeetingMarkAppender(cmd))
                Reply(when (cmd.kind) { "action" -> "Action item noted."; "decision" -> "Decision noted."; else -> "Noted." }, cmd.text)
            }
            Command.EndMeeting -> {
                val m = s.meeting ?: return fail("No meeting is running.")
                val sent = mutableListOf<String>()
                // Action items that start with a teammate's name become their task; the rest stay mine.
                val mine = m.marks.filter { it.kind == "action" }.mapNotNull { mk ->
                    val sp = TeamResolve.split(ts, mk.text)?.takeIf { it.target is TeamResolve.Target.PersonT }
                    if (org != null && sp != null && runCatching {
                            assign(sp.text, (sp.target as TeamResolve.Target.PersonT).userId, org.id, defaultDue(now)) }.isSuccess) {
                        sent += "→ ${sp.target.label}: ${sp.text}"; null
                    } else Task(title = mk.text, source = "meeting")
                }
                // The first line is a heading the Notes page leaves out.
                val text = (listOf("${m.title}, ${Human.at(m.startedAt, now)}") +
                    listOf("Actions" to "action", "Decisions" to "decision", "Notes" to "note").mapNotNull { (label, k) ->
                        m.marks.filter { it.kind == k }.takeIf { it.isNotEmpty() }?.joinToString("\n", "$label\n") { "• ${it.text}" }
                    } + listOfNotNull(m.transcript.takeIf { it.isNotEmpty() }?.joinToString("\n", "Transcript\n"))).joinToString("\n\n")
                Store.update(EndMeetingState(Note(text = text, kind = "meeting", title = m.title), mine))
                Reply("Saved “${m.title}”: ${Human.plural(m.marks.count { it.kind == "action" }, "action")}, " +
                    "${Human.plural(m.marks.count { it.kind == "decision" }, "decision")}.", sent.joinToString("\n"), share = text)
            }
            is Command.LogContact -> {
                val c = Contact(name = cmd.name, org = cmd.org, note = cmd.note, followUpAt = cmd.followUpAt?.let { Human.toEpoch(it, zone) })
                Store.update(AddContact(c))
                Reply("Logged ${cmd.name}${if (cmd.org.isBlank()) "" else " (${cmd.org})"}." + (cmd.followUpAt?.let { " Follow up ${Human.at(it, now)}." } ?: ""),
                    cmd.note, undo = { Store.update { st -> st.copy(contacts = st.contacts.filter { it.id != c.id }) } })
            }
            is Command.Calculate -> Reply(cmd.result.spoken, listOf(cmd.result.display, cmd.result.detail).filter { it.isNotBlank() }.joinToString(" · "))
            Command.DailyBrief -> {
                val items = dayItems(today)
                val n = ts.allPendingApprovals().size
                val name = ts.me?.first ?: s.profile.name.substringBefore(' ')
                Reply(Human.greeting(now) + (if (name.isBlank()) ". " else ", $name. ") + meetings(items.size, today, today) +
                    (if (n > 0) ", ${Human.plural(n, "approval")} waiting." else ".") + (rankNow(now).firstOrNull()?.let { " First focus: ${it.title}." } ?: ""),
                    items.joinToString("\n", transform = BriefLine))
            }
            Command.CloseDay -> {
                val end = Human.toEpoch(today.plusDays(1).atStartOfDay(), zone)
                val tomorrow10 = Human.toEpoch(today.plusDays(1).atTime(10, 0), zone)
                val carry = s.tasks.filter { !it.done && it.dueAt != null && it.dueAt < end }
                Store.update(CloseDayTasks(carry, tomorrow10))
                carry.forEach { Reminders.schedule(app, it.copy(dueAt = tomorrow10)) }
                Reply(if (carry.isEmpty()) "Day closed. Nothing to carry over."
                    else "Day closed. ${Human.plural(carry.size, "task")} moved to ${Human.at(tomorrow10, now, zone)}.",
                    carry.joinToString("\n", transform = CloseDayArrow))
            }
            Command.WeeklyReview -> {
                val (_, from, to) = period(SpendPeriod.WEEK, today)
                val t0 = Human.toEpoch(now, zone)
                val done = s.tasks.count { it.done && (it.dueAt ?: it.createdAt) >= from } + ts.myTasks().count { it.done && it.doneAt in from until to }
                val open = s.tasks.filter { !it.done }
                val spent = spend(from, to).values.sum()
                val notes = s.notes.filter { it.createdAt in from until to }
                val lines = listOfNotNull(
                    "${Human.plural(done, "task")} done",
                    "${Human.plural(open.size, "open task")}, ${open.count { (it.dueAt ?: Long.MAX_VALUE) < t0 }} overdue",
                    "Spent ${Fmt.money(spent, cur())}",
                    mapOf("idea" to "idea", "decision" to "decision", "meeting" to "meeting note").entries.joinToString(", ") { (k, w) -> Human.plural(notes.count { it.kind == k }, w) },
                    "${Human.plural(s.contacts.count { it.createdAt in from until to }, "contact")} logged",
                    s.contacts.filter { (it.followUpAt ?: Long.MAX_VALUE) < to }.takeIf { it.isNotEmpty() }?.joinToString(", ", "Follow up with ") { it.name },
                ) + open.filter { it.postponed >= 3 }.map { "Postponed ${it.postponed} times: ${it.title}" }
                val body = lines.joinToString("\n", transform = AssistantWeeklyReviewBullet)
                Reply("Your week: ${Human.plural(done, "task")} done, ${open.size} open, ${Fmt.spokenMoney(spent, cur())} spent.", body, share = "Weekly review\n$body")
            }
            is Command.Unknown -> {
                // Kept as a note so nothing said is lost.
                val n = Note(text = cmd.text)
                Store.update(AddUnknownNote(n))
                Reply("I didn't catch that, so I saved it as a note.", "Say “help” to see what I can do.", ok = false, undo = UnknownNoteRemoveUpdate(n))
            }
            Command.Cancel -> undo?.let { undo = null; it(); Reply("Undone.") } ?: fail("Nothing to undo.")
            Command.Help -> Reply("Here's what I can do.", CommandParser.examples.joinToString("\n", transform = AssistantWeeklyReviewBullet))
        }
    }

    private fun fail(text: String, detail: String = "") = Reply(text, detail, ok = false)
    private fun cur() = ts().org?.currency ?: Store.current.profile.currency
    private fun act(action: String, args: Map<String, Any?>): JObj = TeamRepo.blocking { it.act(action, args) }
    /** An undo that calls the team server in the background; a failure is dropped. */
    private fun undoAct(action: String, args: Map<String, Any?>): () -> Unit = { TeamRepo.run({ it.act(action, args) }) }
    /** The screens' default due time for a team task: two days out at 10:00. */
    private fun defaultDue(now: LocalDateTime) = now.plusDays(2).withHour(10).withMinute(0)

    /** Gives [who] a team task; returns its undo, which deletes it. */
    private fun assign(title: String, who: Long, orgId: Long, due: LocalDateTime): () -> Unit {
        val id = act("task_save", mapOf("title" to title, "assignee_id" to who, "org_id" to orgId, "due_at" to Human.toEpoch(due, zone))).long("task_id")
        return undoAct("task_delete", mapOf("task_id" to id))
    }

    /** The item whose title shares the most words with [query], with that count; null when none shares one. */
    private fun <T> best(items: List<T>, query: String, title: (T) -> String): Pair<T, Int>? {
        val q = words(query)
        return items.map { it to words(title(it)).count { w -> w in q } }.maxByOrNull { it.second }?.takeIf { it.second > 0 }
    }
    private fun words(s: String) = Normalizer.tokens(Normalizer.normalize(s)).filter { it.length > 2 }.toSet()

    /** Spend per category in [from, to): the phone's ledger, or my team expenses inside an org. */
    private fun spend(from: Long, to: Long): Map<String, Double> {
        val ts = ts()
        val org = ts.org
        val rows = if (org == null) Store.current.expenses.filter { it.createdAt in from until to }.map { it.category to it.amount }
            else ts.expenses.values.filter { it.orgId == org.id && it.userId == ts.meId && it.status != "withdrawn" && it.spentOn in from until to }
                .map { it.category to it.amount }
        return rows.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
    }

    /** The period's words and its bounds [from, to) in epoch ms, on whole days as on the Reports page. */
    private fun period(p: SpendPeriod, today: LocalDate): Triple<String, Long, Long> {
        val (label, from, to) = when (p) {
            SpendPeriod.TODAY -> Triple("today", today, today.plusDays(1))
            SpendPeriod.WEEK -> Triple("this week", today.with(DayOfWeek.MONDAY), today.plusDays(1))
            SpendPeriod.MONTH -> Triple("this month", today.withDayOfMonth(1), today.plusDays(1))
            SpendPeriod.LAST_MONTH -> Triple("last month", today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1))
            SpendPeriod.YEAR -> Triple("this year", today.withDayOfYear(1), today.plusDays(1))
        }
        return Triple(label, Human.toEpoch(from.atStartOfDay(), zone), Human.toEpoch(to.atStartOfDay(), zone))
    }

    private fun dayItems(d: LocalDate) = Human.toEpoch(d.atStartOfDay(), zone).let { calendar(it, it + DAY) }

    /** "3 meetings tomorrow", "No meetings on Friday". */
    private fun meetings(n: Int, d: LocalDate, today: LocalDate): String {
        val day = Human.day(d, today).let { if (it in setOf("today", "tomorrow", "yesterday")) it else "on $it" }
        return (if (n == 0) "No meetings" else Human.plural(n, "meeting")) + " " + day
    }
}
