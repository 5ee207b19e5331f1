/*
 * Turns LocalDateTime values and epoch milliseconds into short spoken phrases for clock times,
 * days, durations, greetings and counts. The epoch overloads convert through the given zone, which
 * is the device default unless one is passed, and then reuse the LocalDateTime versions.
 */
package app.helm.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Human, friendly way to talk about times and dates. Device zone. */
object Human {

    /**
     * Uses a twelve-hour clock that drops zero minutes, so 13:05 gives 1:05 pm and 00:00 gives 12
     * am.
     */
    fun clock(dt: LocalDateTime): String {
        var h = dt.hour % 12; if (h == 0) h = 12
        val ap = if (dt.hour < 12) "am" else "pm"
        val m = dt.minute
        return if (m == 0) "$h $ap" else "$h:${m.toString().padStart(2, '0')} $ap"
    }

    private val dayFmt = DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)

    /**
     * Counts whole days from today to d. Dates two to six days ahead get the weekday name, and any
     * other date also gets the weekday name through dayFmt.
     */
    fun day(d: LocalDate, today: LocalDate): String {
        val diff = ChronoUnit.DAYS.between(today, d)
        return when {
            diff == 0L -> "today"
            diff == 1L -> "tomorrow"
            diff == -1L -> "yesterday"
            diff in 2L..6L -> d.dayOfWeek.name.lowercase().replaceFirstChar { it.titlecase() }
            else -> dayFmt.format(d)
        }
    }

    /** Full label: the day followed by the clock time. */
    fun at(dt: LocalDateTime, now: LocalDateTime): String =
        day(dt.toLocalDate(), now.toLocalDate()) + " at " + clock(dt)

    fun at(epochMs: Long, now: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String =
        at(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone), now)

    fun clock(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        clock(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone))

    fun toEpoch(dt: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): Long =
        dt.atZone(zone).toInstant().toEpochMilli()

    fun toLocal(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone)

    /**
     * Exact hours drop the minutes, and 125 minutes gives 2 hr 5 min.
     */
    fun duration(minutes: Int): String = when {
        minutes < 60 -> "$minutes min"
        minutes % 60 == 0 -> "${minutes / 60} hr"
        else -> "${minutes / 60} hr ${minutes % 60} min"
    }

    /**
     * Hours 0 to 3 fall to the else branch and get Good evening.
     */
    fun greeting(now: LocalDateTime): String = when (now.hour) {
        in 4..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }

    fun plural(n: Int, one: String, many: String = one + "s"): String =
        "$n ${if (n == 1) one else many}"
}
