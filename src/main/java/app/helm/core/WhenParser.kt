/*
 * Turns a list of word tokens into a When that holds an absolute date, a clock time, a relative
 * instant, weekly and daily flags, and the indices of the tokens it consumed. The maps match only
 * lowercase tokens. parse reads the tokens left to right and tries its patterns in a fixed order.
 * Each multi-token match moves the index past what it consumed, and markFillerBefore also claims
 * the filler words just before a match. readRelative and readClock return a value together with
 * the index just past their match, and duration reuses readRelative for "for" spans. Every
 * relative date is computed from the caller's now, not from the system clock.
 */
package app.helm.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

object WhenParser {
    private val weekdays = mapOf(
        "monday" to DayOfWeek.MONDAY, "mon" to DayOfWeek.MONDAY,
        "tuesday" to DayOfWeek.TUESDAY, "tue" to DayOfWeek.TUESDAY, "tues" to DayOfWeek.TUESDAY,
        "wednesday" to DayOfWeek.WEDNESDAY, "wed" to DayOfWeek.WEDNESDAY,
        "thursday" to DayOfWeek.THURSDAY, "thu" to DayOfWeek.THURSDAY, "thurs" to DayOfWeek.THURSDAY,
        "friday" to DayOfWeek.FRIDAY, "fri" to DayOfWeek.FRIDAY,
        "saturday" to DayOfWeek.SATURDAY, "sat" to DayOfWeek.SATURDAY,
        "sunday" to DayOfWeek.SUNDAY, "sun" to DayOfWeek.SUNDAY,
    )

    private val months = mapOf(
        "january" to 1, "jan" to 1,
        "february" to 2, "feb" to 2,
        "march" to 3, "mar" to 3,
        "april" to 4, "apr" to 4,
        "may" to 5,
        "june" to 6, "jun" to 6,
        "july" to 7, "jul" to 7,
        "august" to 8, "aug" to 8,
        "september" to 9, "sep" to 9, "sept" to 9,
        "october" to 10, "oct" to 10,
        "november" to 11, "nov" to 11,
        "december" to 12, "dec" to 12,
    )

    /**
     * Default times for words that name a part of the day. midnight maps to 23:59 so the result
     * stays on the same date.
     */
    private val dayParts = mapOf(
        "morning" to LocalTime.of(9, 0),
        "afternoon" to LocalTime.of(14, 0),
        "evening" to LocalTime.of(18, 0),
        "night" to LocalTime.of(21, 0),
        "tonight" to LocalTime.of(21, 0),
        "noon" to LocalTime.NOON,
        "midday" to LocalTime.NOON,
        "midnight" to LocalTime.of(23, 59),
        "eod" to LocalTime.of(18, 0),
    )

    /**
     * Matches a whole token such as 7:30 or 7.30, with one or two hour digits and exactly two
     * minute digits.
     */
    private val clock = Regex("^(\\d{1,2})[:.](\\d{2})$")
    /**
     * These words are claimed only when they stand directly before a matched date or time, and
     * only through markFillerBefore.
     */
    private val fillers = setOf("on", "at", "this", "next", "by", "the", "in", "of", "for", "around", "before")

    fun isWeekday(t: String) = t in weekdays
    fun isMonth(t: String) = t in months

    fun parse(tokens: List<String>, now: LocalDateTime): When {
        val used = mutableSetOf<Int>()
        var date: LocalDate? = null
        var time: LocalTime? = null
        var relativeAt: LocalDateTime? = null
        var weekly = false
        var daily = false
        val today = now.toLocalDate()
        var i = 0
        // A branch that consumes k tokens advances i by k-1 itself, and the shared i++ at the end
        // of the loop moves past the last of them.
        while (i < tokens.size) {
            val t = tokens[i]
            val t1 = tokens.getOrNull(i + 1)
            when {
                t == "today" -> { date = today; used += i; markFillerBefore(tokens, used, i) }
                t == "tonight" -> { date = today; time = time ?: dayParts.getValue("tonight"); used += i; markFillerBefore(tokens, used, i) }
                // Skipping ahead by two keeps the trailing "tomorrow" from being read again as a
                // one-day offset.
                t == "day" && t1 == "after" && tokens.getOrNull(i + 2) == "tomorrow" -> { date = today.plusDays(2); used += setOf(i, i + 1, i + 2); markFillerBefore(tokens, used, i); i += 2 }
                t == "tomorrow" || t == "tmrw" || t == "tmr" -> { date = today.plusDays(1); used += i; markFillerBefore(tokens, used, i) }
                // TemporalAdjusters.next is strictly after today, so on a Monday "next week" gives
                // the Monday seven days later.
                t == "next" && t1 == "week" -> { date = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)); used += setOf(i, i + 1); markFillerBefore(tokens, used, i); i++ }
                // plusMonths clamps the day first, so from January 31 it reaches the end of
                // February and then moves to day 1.
                t == "next" && t1 == "month" -> { date = today.plusMonths(1).withDayOfMonth(1); used += setOf(i, i + 1); markFillerBefore(tokens, used, i); i++ }
                (t == "every" || t == "each") && t1 != null && t1 in weekdays -> {
                    // nextOrSame lets "every monday" said on a Monday start today. A bare weekday
                    // uses next, so "friday" said on a Friday means a week later.
                    date = today.with(TemporalAdjusters.nextOrSame(weekdays.getValue(t1))); used += setOf(i, i + 1); weekly = true; i++
                }
                t == "every" && (t1 == "day" || t1 == "morning" || t1 == "evening") -> {
                    used += setOf(i, i + 1); if (t1 != "day") time = dayParts.getValue(t1!!); daily = true; i++
                }
                t == "daily" -> { used += i; daily = true }
                t == "weekly" -> { used += i; weekly = true }
                t in weekdays -> { date = today.with(TemporalAdjusters.next(weekdays.getValue(t))); used += i; markFillerBefore(tokens, used, i) }
                t == "in" && t1 != null -> {
                    // If no amount follows, nothing is consumed, and "in" can still be claimed
                    // later as a filler. On success, "in" itself and every token through the unit
                    // are marked used.
                    readRelative(tokens, i + 1)?.let { (mins, end) ->
                        relativeAt = now.plusMinutes(mins).withSecond(0).withNano(0)
                        for (j in i until end) used += j
                        i = end - 1
                    }
                }
                t == "after" && t1 != null -> {
                    readRelative(tokens, i + 1)?.let { (mins, end) ->
                        relativeAt = now.plusMinutes(mins).withSecond(0).withNano(0)
                        for (j in i until end) used += j
                        i = end - 1
                    }
                }
                t == "half" && t1 == "an" && tokens.getOrNull(i + 2) == "hour" && tokens.getOrNull(i - 1) == "in" -> {}
                // "march 5" is read as month then day. A day past the month's end is clamped in
                // dateFor.
                t in months && t1 != null && Numbers.isNumeric(t1) && t1.toInt() in 1..31 -> {
                    date = dateFor(today, months.getValue(t), t1.toInt()); used += setOf(i, i + 1); markFillerBefore(tokens, used, i); i++
                }
                Numbers.isNumeric(t) && t.toDoubleOrNull()?.let { it >= 1 && it <= 31 && it % 1 == 0.0 } == true
                    && t1 != null && t1 in months -> {
                    date = dateFor(today, months.getValue(t1), t.toInt()); used += setOf(i, i + 1); markFillerBefore(tokens, used, i); i++
                }
                // "tonight" is handled earlier, so it is excluded here. An earlier time is never
                // overwritten, but a day part sets its half of the day: "at 5 in the morning" is
                // 05:00, though a bare 5 reads as 17:00, and "at 8 in the evening" is 20:00.
                t in dayParts && t != "tonight" -> {
                    time = time?.let {
                        when {
                            t == "morning" && it.hour in 13..19 -> it.minusHours(12)
                            t in setOf("afternoon", "evening", "night") && it.hour in 1..11 -> it.plusHours(12)
                            else -> it
                        }
                    } ?: dayParts.getValue(t); used += i
                    // markFillerBefore is not called in this branch, so "in the" before the day
                    // part is claimed here. In "at 5 in the morning", the tokens "in the morning"
                    // become used.
                    if (tokens.getOrNull(i - 1) == "the" && tokens.getOrNull(i - 2) == "in") used += setOf(i - 1, i - 2)
                    if (tokens.getOrNull(i - 1) == "this" || tokens.getOrNull(i - 1) == "at" || tokens.getOrNull(i - 1) == "by") used += i - 1
                    if (tokens.getOrNull(i - 1) == "tomorrow") { }
                }
                else -> readClock(tokens, i)?.let { (parsedTime, end) ->
                    time = parsedTime
                    // Claims the number and any am/pm or o'clock tokens readClock consumed, then
                    // the fillers before it, such as "at". A later clock reading replaces any
                    // earlier time.
                    for (j in i until end) used += j
                    markFillerBefore(tokens, used, i)
                    i = end - 1
                }
            }
            i++
        }
        // The used set holds the indices of every token consumed as a date or time.
        return When(date, time, relativeAt, weekly, daily, used)
    }

    /**
     * Walks backwards and stops at the first token that is not a filler or is already used. This
     * keeps the claim from running into an earlier match. In "on next friday", "next" is claimed
     * and then "on".
     */
    private fun markFillerBefore(tokens: List<String>, used: MutableSet<Int>, i: Int) {
        var j = i - 1
        while (j >= 0 && tokens[j] in fillers && j !in used) { used += j; j-- }
    }

    /**
     * Clamps the day to the month's length, so "feb 31" becomes the last day of February this
     * year. A date already past moves to the next year, while today itself stays this year.
     */
    private fun dateFor(today: LocalDate, month: Int, day: Int): LocalDate {
        val max = YearMonth.of(today.year, month).lengthOfMonth()
        var d = LocalDate.of(today.year, month, day.coerceAtMost(max))
        if (d.isBefore(today)) d = d.plusYears(1)
        return d
    }

    /**
     * Returns whole minutes and the index after the unit token, or null if there is no amount or
     * no known unit. "a" or "an" counts as 1, and a month counts as 30 days. "2 days" gives 2880
     * minutes, and toLong truncates fractions.
     */
    fun readRelative(tokens: List<String>, start: Int): Pair<Long, Int>? {
        if (tokens.getOrNull(start) == "half" && tokens.getOrNull(start + 1) == "an" && tokens.getOrNull(start + 2) == "hour") return 30L to start + 3
        val num = Numbers.readAt(tokens, start)
        val (value, afterV) = if (num != null) num.value to num.end
            else if (tokens.getOrNull(start) == "a" || tokens.getOrNull(start) == "an") 1.0 to start + 1 else return null
        val unit = tokens.getOrNull(afterV) ?: return null
        val mins = when (unit) {
            "min", "mins", "minute", "minutes" -> value
            "hr", "hrs", "hour", "hours" -> value * 60
            "day", "days" -> value * 60 * 24
            "week", "weeks" -> value * 60 * 24 * 7
            "month", "months" -> value * 60 * 24 * 30
            else -> return null
        }
        return mins.toLong() to afterV + 1
    }

    /**
     * Reads an hour and minute from a clock token, from a plain numeric token without a dot, or
     * from a single-token whole number recognised by Numbers.readAt. It returns the time and the
     * index after any suffix.
     */
    private fun readClock(tokens: List<String>, i: Int): Pair<LocalTime, Int>? {
        val t = tokens[i]
        val prev = tokens.getOrNull(i - 1)

        val (hour, minute, end) = when {
            clock.matches(t) -> Triple(clock.find(t)!!.groupValues[1].toInt(), clock.find(t)!!.groupValues[2].toInt(), i + 1)
            Numbers.isNumeric(t) && !t.contains('.') -> {
                val h = t.toIntOrNull() ?: return null
                Triple(h, 0, i + 1)
            }
            else -> {
                val n = Numbers.readAt(tokens, i) ?: return null
                // Requiring end == i + 1 rejects numbers that span more than one token.
                if (n.value % 1 != 0.0 || n.end != i + 1) return null
                Triple(n.value.toInt(), 0, i + 1)
            }
        }
        val suffix = tokens.getOrNull(i + 1)
        val hasSuffix = suffix == "am" || suffix == "pm"
        val isOclock = suffix == "o" && tokens.getOrNull(i + 2) == "clock"

        // Bare numbers only count as times with a cue.
        val cued = clock.matches(t) || hasSuffix || isOclock ||
            prev == "at" || prev == "by" || prev == "around"
        if (!cued) return null
        // Currency guard: "at 5 dollars" is money, not a time.
        if (suffix != null && Currency.isCurrencyWord(suffix)) return null
        // The range check runs before the am/pm shift, so "13 pm" stays 13:00 and "25" is
        // rejected.
        if (hour > 23 || minute > 59) return null

        // pm adds 12 to hours below 12, and 12 am becomes 0. Without am or pm, hours 1 to 7 are
        // moved to the afternoon or evening. So "at 5" and "5:30" give 17:00 and 17:30, while "at
        // 8" stays 08:00.
        var h = hour
        var pos = end
        if (hasSuffix) {
            if (suffix == "pm" && h < 12) h += 12
            if (suffix == "am" && h == 12) h = 0
            pos++
        } else if (isOclock) {
            pos += 2
            if (h in 1..7) h += 12
        } else if (h in 1..7) h += 12

        return LocalTime.of(h, minute) to pos
    }

    /**
     * Returns the first "for" amount of at most 720 minutes (12 hours), together with the indices
     * from "for" through the unit. "for 2 hours" gives 120. "for 3 days" is 4320 minutes, so it is
     * skipped and the search goes on.
     */
    fun duration(tokens: List<String>): Pair<Int, Set<Int>>? {
        for (i in tokens.indices) {
            if (tokens[i] == "for") {
                val r = readRelative(tokens, i + 1) ?: continue
                if (r.first <= 720) return r.first.toInt() to (i until r.second).toSet()
            }
        }
        return null
    }
}
