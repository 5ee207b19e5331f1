/*
 * Formats a timestamp for the chat list as the clock time if today, "Yesterday", a short weekday
 * within the past week, or else day and month in English.
 */
package app.helm.ui

import app.helm.core.Human

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun shortTime(ms: Long): String {
    val t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    val today = LocalDate.now()
    return when {
        t.toLocalDate() == today -> Human.clock(t)
        t.toLocalDate() == today.minusDays(1) -> "Yesterday"
        // Covers dates two to six days ago, so a Monday gives "Mon". Exactly seven days ago falls
        // through to "d MMM", for example "3 Mar".
        t.toLocalDate().isAfter(today.minusDays(7)) ->
            t.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
        else -> DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH).format(t)
    }
}
