package app.helm.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * A when-phrase read by [WhenParser]: a date and/or a clock time, or a moment relative to now
 * ("in 2 weeks"), plus repeat flags. [used] holds the indices of the tokens the phrase took.
 */
data class When(
    val date: LocalDate?,
    val time: LocalTime?,
    val relativeAt: LocalDateTime?,
    val repeatWeekly: Boolean,
    val repeatDaily: Boolean,
    val used: Set<Int>,
) {
    /** The moment a relative phrase names, if there was one. */
    val absolute: LocalDateTime? get() = relativeAt

    /**
     * The moment meant: a relative moment as is, a date at its time (or [defaultTime]), a bare
     * time at its next occurrence. Null when the phrase named no date or time.
     */
    fun resolve(now: LocalDateTime, defaultTime: LocalTime = LocalTime.of(9, 0)): LocalDateTime? = when {
        relativeAt != null -> relativeAt
        date != null -> date.atTime(time ?: defaultTime)
        time != null -> now.toLocalDate().atTime(time).let { if (it.isAfter(now)) it else it.plusDays(1) }
        else -> null
    }
}
