/*
 * Ranks suggestions for what to do now from tasks, calendar events, goals, notes, expenses and
 * contacts. rank first fixes the reference times (now, end of today, next upcoming event) and
 * builds token sets from the goals and from the next event's title and attendees. It then scores
 * each open task by summing weighted rules and appends fixed-score nudges for notes, follow-ups,
 * expenses, busy stretches and an imminent meeting. The combined list is sorted by score and
 * deduplicated by title. minutesUntil is a standalone minute-distance helper.
 */
package app.helm.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Pure(ish) logic: given current state, rank what matters most now.
 */
object SuggestionEngine {

    fun rank(
        tasks: List<Task>,
        events: List<CalendarItem>,
        goals: List<String>,
        notes: List<Note>,
        expenses: List<Expense>,
        contacts: List<Contact>,
        now: LocalDateTime,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Suggestion> {
        val nowMillis = now.atZone(zone).toInstant().toEpochMilli()
        // Midnight at the start of tomorrow in the given zone, so "< todayEnd" also covers times
        // already past.
        val todayEnd = now.toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val nextEvent = events.filter { it.start > nowMillis }.minByOrNull { it.start }
        // Truncated to whole minutes; with no upcoming event it is Long.MAX_VALUE, so the under-20
        // checks below never fire.
        val minutesToNext = nextEvent?.let { (it.start - nowMillis) / 60_000 } ?: Long.MAX_VALUE

        val goalTokens = goals.flatMap { Normalizer.tokens(Normalizer.normalize(it)) }
            .filter { it.length > 3 }.toSet()
        // Attendee addresses contribute only their part before '@', lowercased, and event tokens
        // need more than 2 characters versus more than 3 for goals.
        val eventTokens = nextEvent?.let {
            Normalizer.tokens(Normalizer.normalize(it.title)) +
                it.attendees.map { a -> a.substringBefore('@').lowercase() }
        }?.filter { it.length > 2 }?.toSet().orEmpty()

        val out = mutableListOf<Suggestion>()

        for (t in tasks.filter { !it.done }) {
            var score = 0
            val reasons = mutableListOf<String>()
            t.dueAt?.let {
                when {
                    it < nowMillis -> { score += 40; reasons += "overdue" }
                    it < todayEnd -> { score += 25; reasons += "due today" }
                }
            }
            val taskTokens = Normalizer.tokens(Normalizer.normalize("${t.title} ${t.person}")).toSet()
            if (eventTokens.isNotEmpty() && taskTokens.any { it in eventTokens }) {
                score += 20; reasons += "linked to your next meeting"
            }
            if (goalTokens.isNotEmpty() && taskTokens.any { it in goalTokens }) {
                score += 15; reasons += "moves a quarterly goal"
            }
            if (t.source == "meeting" || t.source == "followup") { score += 10; reasons += "you promised it" }
            val ageDays = ((nowMillis - t.createdAt) / 86_400_000L).coerceIn(0, 10).toInt()
            // Clamped age gives integer points, e.g. 3 days → 15/2 = 7, 10 or more days → 25; a
            // createdAt in the future counts as 0.
            score += ageDays * 5 / 2
            if (ageDays >= 5) reasons += "open for ${ageDays} days"
            // Deprioritise tasks when the next event starts in under 20 minutes.
            if (minutesToNext < 20) score -= 30
            // Chronic postponement is a signal worth surfacing.
            if (t.postponed >= 3) reasons += "postponed ${t.postponed} times — delegate, schedule or drop?"
            // The near-meeting penalty adds no reason, so a task with only that penalty still
            // reads "on your list".
            out += Suggestion(t.title, reasons.joinToString(" · ").ifBlank { "on your list" }, taskId = t.id, score = score)
        }

        // Each meeting note from the last 24 hours gets a nudge to share it.
        for (n in notes.filter { it.kind == "meeting" && nowMillis - it.createdAt < 86_400_000L }) {
            out += Suggestion(
                title = "Send notes from \"${n.title.ifBlank { "your meeting" }}\" to attendees",
                reason = "meeting notes are fresh; share within 24 hours",
                score = 30,
            )
        }
        // Relationships: contacts with a follow-up due.
        for (c in contacts) {
            val fu = c.followUpAt
            // Overdue follow-ups score 38, those due later today 28.
            if (fu != null && fu < todayEnd) {
                val org = if (c.org.isBlank()) "" else " (${c.org})"
                out += Suggestion("Follow up with ${c.name}$org",
                    if (fu < nowMillis) "follow-up date has passed" else "follow-up due today",
                    score = if (fu < nowMillis) 38 else 28)
            }
        }
        // Finance: nudge when expense logging has gone quiet on a weekday.
        val lastExpense = expenses.maxOfOrNull { it.createdAt }
        // dayOfWeek values 1–5 are Monday to Friday; the gap must exceed 3 days (259,200,000 ms),
        // and having no expenses at all also triggers it.
        if (now.dayOfWeek.value <= 5 && (lastExpense == null || nowMillis - lastExpense > 3 * 86_400_000L)) {
            out += Suggestion("Log any spends from the last few days", "no expense logged in 3+ days", score = 12)
        }

        // Wellbeing: many meetings started in the last 3h.
        val recentMeetings = events.count { it.start in (nowMillis - 3 * 3_600_000)..nowMillis }
        // The range is inclusive, so an event starting exactly now counts toward the three.
        if (recentMeetings >= 3) {
            out += Suggestion("Take a 10-minute break", "3 meetings in the last 3 hours", score = 26)
        }

        // Prep any imminent meeting, even with no matching tasks.
        if (nextEvent != null && minutesToNext in 1..20) {
            // An event under one minute away truncates to 0 minutes and gets no prep nudge.
            out += Suggestion("Prep for ${nextEvent.title}", "starts in $minutesToNext minutes", score = 45)
        }
        // Keep the list focused: dedupe by title, best-scored first.
        val seen = HashSet<String>()
        // sortedByDescending is stable and seen.add returns false for repeats, so only the
        // highest-scoring suggestion per title survives, with ties kept in insertion order.
        return out.sortedByDescending { it.score }.filter { seen.add(it.title) }
    }

    /**
     * Converts the instant to local time in the zone and returns whole minutes between, truncated,
     * negative when epochMs is in the past.
     */
    fun minutesUntil(epochMs: Long, now: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): Long =
        java.time.temporal.ChronoUnit.MINUTES.between(now, LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone))
}
