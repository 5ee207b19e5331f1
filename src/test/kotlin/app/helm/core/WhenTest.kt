package app.helm.core

import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WhenTest {
    /** Wednesday 11 June 2025, 15:30. */
    private val now = LocalDateTime.of(2025, 6, 11, 15, 30)
    private val today = now.toLocalDate()

    /**
     * The default is the time of day used when only a date is said.
     */
    private fun at(line: String, default: LocalTime = LocalTime.of(9, 0)) =
        WhenParser.parse(Normalizer.tokens(Normalizer.normalize(line)), now).resolve(now, default)

    @Test
    fun relativeMomentsCountFromNow() {
        assertEquals(now.plusHours(2), at("in 2 hours"))
        assertEquals(now.plusMinutes(30), at("in half an hour"))
        assertEquals(now.plusWeeks(2), at("after two weeks"))
    }

    @Test
    fun aDateTakesItsTimeOrTheDefault() {
        assertEquals(today.plusDays(2).atTime(16, 0), at("friday at 4 pm"))
        assertEquals(today.plusDays(1).atTime(11, 30), at("tomorrow 11:30"))
        assertEquals(today.plusDays(1).atTime(9, 0), at("tomorrow"))
        assertEquals(today.plusDays(1).atTime(10, 0), at("tomorrow", LocalTime.of(10, 0)))
        assertEquals(today.plusDays(1).atTime(14, 0), at("tomorrow afternoon"))
        assertEquals(today.atTime(21, 0), at("tonight"))
        // A month and day already past roll to next year.
        assertEquals(LocalDateTime.of(2026, 3, 5, 9, 0), at("5 march"))
        // On 11 June, 5 March 2025 has passed, so it rolls to 2026; June 30 is still ahead.
        assertEquals(LocalDateTime.of(2025, 6, 30, 9, 0), at("june 30"))
        // Next week starts on Monday 16 June.
        assertEquals(LocalDateTime.of(2025, 6, 16, 9, 0), at("next week"))
    }

    @Test
    fun aBareTimeIsItsNextOccurrence() {
        assertEquals(today.atTime(16, 0), at("at 4 pm"))
        // 9 am has passed today, so tomorrow; a bare cued 5 is the afternoon.
        assertEquals(today.plusDays(1).atTime(9, 0), at("at 9"))
        assertEquals(today.atTime(17, 0), at("at 5"))
        // A day part after the hour says which half of the day it is.
        assertEquals(today.plusDays(1).atTime(5, 0), at("at 5 in the morning"))
        assertEquals(today.atTime(20, 0), at("at 8 in the evening"))
        // 12 am is midnight. Today's has passed, so it is tomorrow's.
        assertEquals(today.plusDays(1).atTime(0, 0), at("12 am"))
    }

    @Test
    fun nothingToReadIsNull() {
        assertNull(at("call the bank"))
        // A number without a time cue, or money, is no time.
        assertNull(at("pay 5"))
        assertNull(at("at 5 dollars"))
        // 25 is no hour, so this is no time.
        assertNull(at("at 25"))
    }
}
