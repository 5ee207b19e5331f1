package app.helm.core

import java.time.LocalDateTime
import java.time.LocalTime

/**
 * The grammar of Helm. Best-effort, deterministic, and explainable: turns one spoken / typed
 * line into a typed [Command] using an anchor-keyword recognizer plus the date/number/currency
 * extractors. Pure Kotlin, no Android dependency.
 *
 * Honest about its limits: it does not do full open-ended language understanding. A line that
 * never reads as a command becomes [Command.Unknown].
 */
object CommandParser {

    /** Words that may precede the wake word or a polite command ("please", "can you", "ok"). */
    private val politeStart = setOf(
        "please", "ok", "okay", "hey", "hi", "hello", "yo", "can", "could", "would", "you", "helm",
        "kindly", "just", "so", "um", "uh"
    )
    /** A connector that begins the next clause of a phrase (used to find a person's name). */
    private val personStop = setOf(
        "on", "at", "for", "about", "regarding", "re", "to", "tomorrow", "today", "next",
        "and", "from", "in"
    )

    /** Sample commands the parser understands. */
    val examples = listOf(
        "Add expense 1,200 rupees Uber to client visit",
        "Take a note: try annual pricing for SMBs",
        "Remind me to call the CA tomorrow at 11",
        "Schedule investor call with Neha Friday 4 pm for 30 minutes",
        "What's 18% GST on 45,000?",
        "Runway with 60 lakh and burn of 5 lakh",
        "How much did I spend on travel this month?",
        "What should I do next?",
        "Start meeting with Acme",
        "Log call with Arjun from Accel, follow up in 2 weeks",
        "Block 2 hours tomorrow morning",
        "Delegate the invoice reminder to Rahul",
        "Message Ravi: the client signed",
        "Tell Marketing the launch moved to Monday",
        "Read my messages",
        "Approve Priya's expense",
        "Assign the Q3 deck to Ravi by Friday"
    )

    /** Strip the wake word and polite filler from the start of a token list. */
    fun stripWakeWord(tokens: List<String>, wakeWord: String): List<String> {
        var t = tokens
        val wake = Normalizer.tokens(Normalizer.normalize(wakeWord))
        if (wake.isNotEmpty()) {
            val span = t.windowed(wake.size).indexOfFirst { it == wake }
            // The wake word is stripped only when it starts within the first three tokens, so
            // filler such as "ok so hey helm" still works. A later mention inside the command body
            // is kept. If there are fewer tokens than the wake word has, windowed yields nothing
            // and the span is -1.
            if (span in 0..2) t = t.drop(span + wake.size)
        }
        // Leading filler is stripped after the wake word is cut, so "please" before or after "hey
        // helm" is removed either way.
        while (t.isNotEmpty() && t.first() in politeStart) t = t.drop(1)
        // Trailing courtesy words go one at a time, "thank you" as a pair, so "thank you" and
        // "please thanks" disappear fully while a closing "you" of the command itself stays.
        while (t.isNotEmpty() && (t.last() in setOf("please", "thanks") || t.takeLast(2) == listOf("thank", "you")))
            t = t.dropLast(if (t.last() == "you") 2 else 1)
        return t
    }

    /** Parse one line into a [Command]. [now] and [currency] come from the call site (testable). */
    fun parse(
        raw: String,
        now: LocalDateTime = LocalDateTime.now(),
        wakeWord: String = "hey helm",
        currency: String = "INR",
        inMeeting: Boolean = false
    ): Command {
        val low = Normalizer.normalize(raw)
        val t = stripWakeWord(Normalizer.tokens(low), wakeWord)
        // A line that was only a wake word or filler is Unknown, and keeps the raw text trimmed
        // for display.
        if (t.isEmpty()) return Command.Unknown(raw.trim())
        val line = t.joinToString(" ")
        val first = t.first()

        // A bare cancel/stop phrase.
        if (line in setOf("cancel", "never mind", "nevermind", "stop", "forget it", "undo", "undo that")) {
            return Command.Cancel
        }

        // --- Meetings (start / end / marks) - these open or close a live session. ---
        matchPrefix(
            line, "start a meeting", "start meeting", "start recording", "begin meeting",
            "meeting mode", "record meeting", "record this meeting"
        )?.let { phrase ->
            val title = tokensAfter(line, phrase).dropWhile { it in setOf("with", "for", "about", "on") }
            // Connector words are dropped before the name, so "start meeting with acme" gives a
            // title built from "acme" alone. With no words left the title is "Meeting".
            return Command.StartMeeting(if (title.isNotEmpty()) "Meeting with ${Fmt.titleCaseName(title.joinToString(" "))}" else "Meeting")
        }
        if (matchPrefix(
                line, "end meeting", "end the meeting", "stop meeting", "stop the meeting",
                "finish meeting", "meeting over", "stop recording", "end recording", "wrap the meeting"
            ) != null
        ) return Command.EndMeeting
        // Outside a live session an action item becomes a reminder. "todo list" is the list-tasks
        // phrase further down, not an action item.
        matchPrefix(line, "action item", "action point", "todo", "to do", "follow up item")
            ?.let { phrase ->
                val body = tokensAfter(line, phrase).dropWhile { it in setOf("is", "to", "for") }.joinToString(" ")
                if (body.isNotBlank() && matchPrefix(line, "todo list", "to do list") == null) {
                    // Inside a live session an action item is recorded as a meeting mark. Outside
                    // one it goes through the reminder rules, so any when-phrase in the body sets
                    // the time.
                    return if (inMeeting) Command.MeetingMark("action", Fmt.capitalize(body))
                    else reminderFrom(Normalizer.tokens(body), now)
                }
            }
        // These marks are checked only during a meeting. Outside one, "decision" and "note" fall
        // through to the note patterns further down.
        if (inMeeting) {
            matchPrefix(line, "decision", "we decided", "decided")?.let { phrase ->
                val body = tokensAfter(line, phrase).dropWhile { it == "is" || it == "that" }
                return Command.MeetingMark("decision", Fmt.capitalize(body.joinToString(" ")))
            }
            matchPrefix(line, "note", "highlight", "key point", "important")?.let { phrase ->
                val body = tokensAfter(line, phrase).dropWhile { it == "that" }
                return Command.MeetingMark("note", Fmt.capitalize(body.joinToString(" ")))
            }
        }

        // --- Read-only spend query ---
        if ((line.contains("how much") && (line.contains("spend") || line.contains("spent"))) ||
            matchPrefix(
                line,
                "total spend", "spend this", "spending this", "what did i spend",
                "show expenses", "my expenses", "expenses this", "expenses today",
                "expenses for", "burn this month"
            ) != null
        ) {
            val period = when {
                // Order matters here. "today" wins, and "last week" is caught by "week" before
                // "last month" is tested. A line with no period word defaults to the current
                // month.
                line.contains("today") -> SpendPeriod.TODAY
                line.contains("week") -> SpendPeriod.WEEK
                line.contains("last month") -> SpendPeriod.LAST_MONTH
                line.contains("year") -> SpendPeriod.YEAR
                else -> SpendPeriod.MONTH
            }
            // The question words are removed so that only the category word is left for lookup.
            val stop = setOf("spend", "spent", "expenses", "much", "how", "on", "did", "i", "we")
            val cat = Categories.fromWord(t.filter { it !in stop })
            return Command.QuerySpend(cat, period)
        }

        // --- Add expense ---
        matchPrefix(
            line, "add expense", "add an expense", "add a expense", "log expense",
            "log an expense", "new expense", "record expense", "expense",
            "spent", "i spent", "we spent", "paid", "i paid", "we paid",
            "bought", "i bought", "add spend", "log spend"
        )?.let { phrase ->
            val rest = tokensAfter(line, phrase)
            val nums = Numbers.findAll(rest)
            if (nums.isNotEmpty()) {
                val a = nums.first()
                val cur = rest.firstNotNullOfOrNull { Currency.of(it) }
                // The amount's own tokens and any currency words are removed before the category,
                // merchant and description are read. For "1,200 rupees uber to client visit" the
                // remainder is "uber to client visit".
                val remainder = rest.filterIndexed { i, _ ->
                    !(i in a.start until a.end) && !Currency.isCurrencyWord(rest[i])
                }
                val category = Categories.fromWord(remainder.filter { it != "on" && it != "for" })
                    ?: Categories.detect(remainder)
                val merchant = Categories.merchant(remainder)
                val desc = remainder.dropWhile { it in setOf("on", "for", "to", "at", "of") }
                    .filter { it != "category" }.joinToString(" ").let(Fmt::capitalize)
                return Command.AddExpense(a.value, cur, category, merchant, desc)
            }
            // A line that explicitly says "expense" but has no amount stops here as Unknown,
            // rather than becoming a reminder or a note.
            if (phrase.contains("expense")) return Command.Unknown(raw.trim())
            // "paid rent" with no amount falls through to the remaining patterns below.
        }

        // --- Set a reminder / task ---
        matchPrefix(
            line, "remind me", "set a reminder", "set reminder", "add a reminder",
            "add reminder", "reminder", "do not let me forget", "dont let me forget",
            "remember to", "add task", "add a task", "new task", "task"
        )?.let { phrase ->
            val rest = tokensAfter(line, phrase).dropWhile {
                // Lead-in words are dropped, so "remind me that i need to call" leaves "call" as
                // the start of the title.
                it in setOf("to", "that", "about", "of", "for", "me", "i", "need", "should")
            }
            return reminderFrom(rest, now)
        }

        // --- Block focus time ---
        matchPrefix(line, "block", "protect", "hold")?.let {
            val rest = tokensAfter(line, it)
            val w = WhenParser.parse(rest, now)
            val dur = WhenParser.duration(rest)
            // Without a duration phrase, read a leading number + unit as the duration instead.
            val minutes = dur?.first ?: Numbers.readAt(rest, 0)?.let { n ->
                val unit = rest.getOrNull(n.end) ?: ""
                when {
                    // For example, "block 2 hours" gives 120 minutes. If no unit follows the
                    // number, the 60-minute default applies.
                    unit.startsWith("hour") -> (n.value * 60).toInt()
                    unit.startsWith("min") -> n.value.toInt()
                    else -> null
                }
            } ?: 60
            // With a date but no time, focus blocks start at 10:00.
            val start = w.resolve(now, LocalTime.of(10, 0))
            return Command.CreateEvent("Focus time", start, minutes, "", isFocus = true)
        }

        // --- Schedule meeting / event ---
        matchPrefix(
            line, "schedule", "book", "set up a", "set up", "setup",
            "create an event", "create event", "add event", "add an event",
            "add a meeting", "add meeting", "new meeting", "put", "calendar"
        )?.let { phrase ->
            val rest = tokensAfter(line, phrase)
            val w = WhenParser.parse(rest, now)
            val dur = WhenParser.duration(rest)
            // Indices taken by the when-phrase and the duration phrase are both removed. That way
            // "friday 4 pm for 30 minutes" never becomes part of the title.
            val used = w.used + (dur?.second ?: emptySet())
            val words = rest.filterIndexed { i, _ -> i !in used }
                .dropWhile { it in setOf("a", "an", "the", "my") }
                .let { list ->
                    var end = list.size
                    // Trailing connectors that only introduced a removed time phrase are trimmed,
                    // such as "on" before a removed "friday".
                    while (end > 0 && list[end - 1] in setOf("on", "at", "for", "in", "my", "calendar", "to", "the")) end--
                    list.subList(0, end)
                }
            val person = personAfter(words, "with")
            val title = if (words.isEmpty()) "Meeting"
            else Fmt.capitalize(words.joinToString(" ").let { if (person.isEmpty()) it
                else it.replace(" with ${person.lowercase()}", " with $person") })
            val start = w.resolve(now)
            // Events default to 30 minutes when no duration is given.
            val minutes = dur?.first ?: 30
            return Command.CreateEvent(title, start, minutes, person, isFocus = false)
        }

        // --- Log call / contact ---
        matchPrefix(
            line, "log call with", "log a call with", "log meeting with", "log contact",
            "add contact", "met with", "met", "spoke to", "spoke with", "talked to",
            "talked with", "had a call with", "call with"
        )?.let { phrase ->
            val rest = tokensAfter(line, phrase)
            return contactFrom(rest, now)
        }

        // --- Send a message ---
        // "urgent ..." and "priority ..." forms mark the message urgent; a leading "to" / "for"
        // connector is dropped from the body.
        matchPrefix(
            line, "urgent message to", "urgent message for", "priority message to",
            "priority ping", "urgently tell", "urgent ping"
        )?.let { phrase ->
            val body = tokensAfter(line, phrase).dropWhile { it in setOf("to", "for") }
            // At least two tokens are needed: a recipient and some message.
            if (body.size >= 2) return Command.SendMessage(body.joinToString(" "), urgent = true)
        }
        matchPrefix(
            line, "send a message to", "send message to", "send a message", "message to",
            "message", "text", "tell", "ping", "inform", "let"
        )?.let { phrase ->
            // "tell Ravi that..." / "ping Priya ..." / "inform Kiran ...". "let X know <body>":
            // drop the "know" filler so the body is just the message.
            var body = tokensAfter(line, phrase)
            if (phrase == "let") {
                val k = body.indexOf("know")
                // "let" without a later "know" is not a message. It leaves this block and goes on
                // to the patterns below. k > 0 also requires a recipient before "know".
                if (k > 0) body = body.subList(0, k) + body.drop(k + 1) else return@let
            }
            // "message from <sender>" is the inbox read form (handled below); skip it here.
            if (!(phrase == "message" && body.firstOrNull() == "from") && body.size >= 2) {
                return Command.SendMessage(body.joinToString(" "), urgent = false)
            }
        }

        // --- Read inbox / unread messages ---
        if (matchPrefix(
                line, "read my messages", "read messages", "read my unread",
                "any new messages", "any messages", "unread messages", "new messages",
                "check my messages", "check messages", "what did"
            ) != null
        ) {
            // "from <sender>" optionally narrows to one sender.
            val fromIdx = t.indexOf("from")
            val sender = when {
                fromIdx >= 0 -> t.drop(fromIdx + 1).joinToString(" ")
                // For "what did ravi say", dropping "what did" leaves "ravi". Spend questions
                // starting "what did i spend" were already caught above.
                first == "what" -> t.drop(2).takeWhile { it !in setOf("say", "said", "write") }.joinToString(" ")
                else -> ""
            }
            return Command.ReadMessages(sender)
        }

        // --- Approvals (manager) ---
        if (matchPrefix(
                line, "pending approvals", "any approvals", "what needs my approval",
                "show approvals", "approvals", "what is pending for approval"
            ) != null
        ) {
            return Command.PendingApprovals
        }
        matchPrefix(line, "approve", "reject", "decline")?.let { phrase ->
            val approved = phrase == "approve"
            var rest = tokensAfter(line, phrase)
            // Everything after the first "because", "reason" or "as" is the reason, and it is cut
            // from the subject.
            val reasonAt = rest.indexOfFirst { it == "because" || it == "reason" || it == "as" }
            var reason = ""
            if (reasonAt >= 0) {
                reason = rest.drop(reasonAt + 1).joinToString(" ")
                rest = rest.subList(0, reasonAt)
            }
            val all = rest.contains("all") || rest.contains("everything")
            val subject = rest
                .filter { it !in setOf("the", "expense", "expenses", "claim", "claims", "bill", "bills",
                    "from", "of", "for", "all", "pending", "request", "requests", "this", "that", "it",
                    "everything", "latest", "last") }
                .joinToString(" ")
            // "all" is used only when nothing specific remains. "approve all from priya" keeps
            // "priya" as the subject.
            return Command.DecideExpense(approved, if (all && subject.isBlank()) "all" else subject,
                Fmt.capitalize(reason))
        }

        // --- Assign a task to a teammate ---
        // "assign <task> to <Name> ... <when>", e.g. "assign the invoice reminder to Rahul tomorrow".
        matchPrefix(line, "assign")?.let { phrase ->
            val rest = tokensAfter(line, phrase)
            // The last "to" is used, so the task text may itself contain "to". The bounds require
            // a non-empty task and a non-empty assignee.
            val to = rest.lastIndexOf("to")
            if (to > 0 && to < rest.size - 1) {
                val task = Fmt.capitalize(rest.subList(0, to).joinToString(" "))
                val after = rest.drop(to + 1)
                val w = WhenParser.parse(after, now)
                // The when-phrase tokens are removed, so only the assignee's name is left.
                // Trailing "by" or "on" words that introduced the date are then trimmed.
                val name = after.filterIndexed { i, _ -> i !in w.used }
                    .let { l -> var e = l.size
                        while (e > 0 && l[e - 1] in setOf("by", "on", "before", "for")) e--
                        l.subList(0, e) }
                    .joinToString(" ").let(Fmt::titleCaseName)
                return Command.AssignTask(task, name, w.resolve(now))
            }
        }

        // --- Mark a task complete ---
        // "done with the invoice reminder", "mark the Q3 numbers as done", "finished the deck".
        matchPrefix(line, "mark", "done with", "i finished", "finished", "completed", "i completed",
            "tick off", "complete", "close task", "i did")?.let { phrase ->
            val name = tokensAfter(line, phrase)
                .filter { it !in setOf("as", "done", "complete", "completed", "the", "task") }
                .joinToString(" ")
            // An empty name falls through, so "mark" alone does not complete anything.
            if (name.isNotEmpty()) return Command.CompleteTask(name)
        }

        // --- Delegate a task to a teammate ---
        // "delegate the user guide to Kiran", "ask Kiran to review the roadmap".
        matchPrefix(line, "delegate")?.let { phrase ->
            val rest = tokensAfter(line, phrase)
            // This uses the same last-"to" split and bounds as assign, but it reads no date.
            val to = rest.lastIndexOf("to")
            if (to > 0 && to < rest.size - 1) {
                val task = Fmt.capitalize(rest.subList(0, to).joinToString(" "))
                val who = Fmt.titleCaseName(rest.subList(to + 1, rest.size).joinToString(" "))
                return Command.Delegate(task, who)
            }
        }
        if (first == "ask" && t.size > 3) {
            val to = t.indexOf("to")
            // to > 1 requires at least one name token between "ask" and "to".
            if (to > 1) {
                val task = Fmt.capitalize(t.drop(to + 1).joinToString(" "))
                val who = Fmt.titleCaseName(t.subList(1, to).joinToString(" "))
                return Command.Delegate(task, who)
            }
        }

        // --- Suggest the next task ---
        if (matchPrefix(
                line, "what should i do", "what do i do", "what is next", "whats next",
                "next task", "what now", "what next", "suggest", "what should i work on", "what to do"
            ) != null
        ) return Command.NextTask

        // --- List tasks ---
        if (matchPrefix(
                line, "my tasks", "show tasks", "list tasks", "what are my tasks",
                "open tasks", "pending tasks", "todo list", "to do list"
            ) != null
        ) return Command.ListTasks

        // --- Rituals ---
        if (matchPrefix(
                line, "good morning", "brief", "daily brief", "morning brief",
                "brief me", "my brief", "give me my brief", "start my day"
            ) != null
        ) return Command.DailyBrief
        if (matchPrefix(
                line, "close my day", "close the day", "end my day", "end the day",
                "shutdown", "shut down", "wrap up", "good night", "day over"
            ) != null
        ) return Command.CloseDay
        if (matchPrefix(
                line, "weekly review", "review my week", "start my weekly review",
                "how was my week", "week review"
            ) != null
        ) return Command.WeeklyReview

        // --- Today's schedule / agenda for a date (e.g. "what is on my calendar tomorrow") ---
        // Treated as a line-anchor query, so "what's on tomorrow" goes to Agenda rather than
        // the patterns below. The date is taken from any when-phrase in the line, defaulting today.
        val isAgendaQuery = matchPrefix(
            line, "what is on", "whats on", "what do i have", "my day",
            "my schedule", "agenda", "my calendar", "show calendar",
            "meetings", "my meetings", "any meetings", "what does my day", "what is my day",
            "how does my day"
        ) != null || (line.contains("schedule") && (line.contains("today") || line.contains("tomorrow")))
        // This check runs late, so lines starting with "schedule" have already been read as event
        // creation. This catches other lines that mention a schedule for today or tomorrow.
        if (isAgendaQuery) {
            val w = WhenParser.parse(t, now)
            // An explicit date is preferred, then the date of an absolute time, then today.
            val date = w.date ?: w.absolute?.toLocalDate() ?: now.toLocalDate()
            return Command.Agenda(date)
        }

        // --- Help ---
        if (matchPrefix(line, "help", "what can you do", "commands", "how do i use") != null) return Command.Help

        // --- Special notes: decision / idea ---
        matchPrefix(line, "log decision", "decision", "we decided")?.let { phrase ->
            val body = tokensAfter(line, phrase).dropWhile { it == "that" || it == "is" || it == "to" }
            return Command.TakeNote(Fmt.capitalize(body.joinToString(" ")), "decision",
                AutoTags.of(body) + "decision")
        }
        matchPrefix(line, "idea", "new idea", "log idea", "i have an idea", "an idea")?.let { phrase ->
            val body = tokensAfter(line, phrase).dropWhile { it in setOf("that", "is", "to", "for", ":") }
            return Command.TakeNote(Fmt.capitalize(body.joinToString(" ")), "idea",
                AutoTags.of(body) + "idea")
        }

        // --- Explicit note capture, including "remember that X". ---
        matchPrefix(
            line, "take a note", "take note", "make a note", "note that", "note down",
            "note", "write down", "write that", "jot down", "jot", "remember that",
            "capture", "save note", "save a note", "add note", "add a note"
        )?.let { phrase ->
            val body = tokensAfter(line, phrase).dropWhile { it in setOf("that", "of", "down", ":") }
            // A bare "note" with no body falls through to the calculator and then to Unknown.
            if (body.isNotEmpty())
                return Command.TakeNote(Fmt.capitalize(body.joinToString(" ")), "note", AutoTags.of(body))
            // A bare "note" with no body falls through to the calculation check below.
        }

        // --- Quick calculation ---
        Calculator.evaluate(line, currency)?.let { return Command.Calculate(it) }

        // --- Anything else is not understood. ---
        return Command.Unknown(raw.trim())
    }

    /** If [text] begins with any option (followed by a space or exactly), return it. */
    private fun matchPrefix(text: String, vararg options: String): String? =
        options.firstOrNull { text == it || text.startsWith("$it ") }

    /**
     * Only a leading match is removed. matchPrefix has already guaranteed that the text starts
     * with the prefix.
     */
    private fun tokensAfter(text: String, prefix: String) =
        Normalizer.tokens(text.removePrefix(prefix).trim())

    /** Drop trailing connector words that only marked a timeframe, never the title itself. */
    private fun trimTrailing(list: List<String>, words: Set<String>): List<String> {
        var e = list.size
        while (e > 0 && list[e - 1] in words) e--
        return list.subList(0, e)
    }

    /** Pull a person's name following [marker], stopping at the next clause or a number. */
    private fun personAfter(tokens: List<String>, marker: String): String {
        // With no marker the name is empty, and the caller keeps its title unchanged.
        val at = tokens.indexOf(marker)
        if (at < 0) return ""
        val span = tokens.drop(at + 1).takeWhile {
            it !in personStop && !WhenParser.isWeekday(it) && !Numbers.isNumeric(it)
        }
        // The name is capped at three tokens, so a clause that is not stopped by a connector does
        // not swallow the rest of the line.
        return Fmt.titleCaseName(span.take(3).joinToString(" "))
    }

    private fun reminderFrom(rest: List<String>, now: LocalDateTime): Command.SetReminder {
        val w = WhenParser.parse(rest, now)
        val body = rest.filterIndexed { i, _ -> i !in w.used }
            .let { list ->
                var end = list.size
                // Connectors left dangling after the when-phrase is removed are trimmed, such as
                // "the" in "every the".
                while (end > 0 && list[end - 1] in setOf("on", "at", "by", "in", "this", "the", "every", "and")) end--
                list.subList(0, end)
            }
            .dropWhile { it in setOf("to", "that", "about") }
            .joinToString(" ")
            .let(Fmt::capitalize)
        // A line that was only a time, such as "remind me tomorrow at 11", gets the title
        // "Reminder".
        val title = body.ifBlank { "Reminder" }
        return Command.SetReminder(title, w.resolve(now), w.repeatWeekly, w.repeatDaily)
    }

    private fun contactFrom(rest: List<String>, now: LocalDateTime): Command.LogContact {
        // Split off a "follow ..." clause if present: "Arjun from Accel follow up in 2 weeks".
        val fIdx = rest.indexOfFirst { it == "follow" || it == "followup" }
        // Everything from "follow" onward is read only for the follow-up date, and never for the
        // name or the note.
        val head = if (fIdx >= 0) rest.subList(0, fIdx) else rest
        val tail = if (fIdx >= 0) rest.drop(fIdx) else emptyList()
        // "call with Acme about annual pricing": topic follows "about"/"regarding"/"re".
        val about = head.indexOfFirst { it == "about" || it == "regarding" || it == "re" }
        val headCore = if (about >= 0) head.subList(0, about) else head
        val note = if (about >= 0) head.drop(about + 1).joinToString(" ") else ""
        // "Arjun from Accel": split company off "from"/"at"/"of".
        val atIdx = headCore.indexOfFirst { it == "from" || it == "at" || it == "of" }
        val nameToks = if (atIdx >= 0) headCore.subList(0, atIdx) else headCore
        val name = Fmt.titleCaseName(nameToks.take(3).joinToString(" "))
        val company = Fmt.titleCaseName(if (atIdx >= 0) headCore.drop(atIdx + 1).joinToString(" ") else "")
        val followup = if (tail.isNotEmpty()) {
            // A follow-up clause without a readable date defaults to one week from now. A date
            // without a time resolves at 10:00.
            WhenParser.parse(tail, now).resolve(now, LocalTime.of(10, 0)) ?: now.plusDays(7)
        } else null
        return Command.LogContact(name.ifBlank { "Contact" }, company,
            Fmt.capitalize(note), followup)
    }
}
