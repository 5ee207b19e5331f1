/*
 * Pins down the exact strings that Fmt and Human produce for fixed inputs, so a change to digit
 * grouping, rounding, spoken units or time wording fails an assertion here. The Human checks share
 * one fixed afternoon moment, so words such as today, tomorrow and the weekday come out the same
 * on every run.
 */
package app.helm.core

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** Fmt's money and numbers, and Human's times and counts. */
class FmtTest {
    @Test
    fun moneyUsesIndianGroupingForRupees() {
        // Rupees group the last three digits, then pairs, so 100000 reads 1,00,000 where dollars
        // would read 100,000.
        assertEquals("₹1,00,000", Fmt.money(100000.0, "INR"))
        assertEquals("₹12,34,567.5", Fmt.money(1234567.5, "INR"))
        // The same amount as the rupee line differs only in symbol and grouping, and the half
        // keeps one decimal instead of being padded to two.
        assertEquals("$1,234,567.5", Fmt.money(1234567.5, "USD"))
        assertEquals("AED 999", Fmt.money(999.0, "AED"))
        // Fmt.number rounds to at most two decimals and drops trailing zeros: -1234.567 gives
        // -1,234.57, and 2.999 rounds up to a bare 3.
        assertEquals("-1,234.57", Fmt.number(-1234.567))
        assertEquals("0.5", Fmt.number(0.5))
        assertEquals("3", Fmt.number(2.999))
    }

    @Test
    fun spokenMoneyUsesLakhCroreAndMillion() {
        assertEquals("5 lakh rupees", Fmt.spokenMoney(500000.0, "INR"))
        // 2.5e7 is 2.5 crore because a crore is 100 lakh, that is ten million.
        assertEquals("2.5 crore rupees", Fmt.spokenMoney(2.5e7, "INR"))
        assertEquals("1.25 lakh rupees", Fmt.spokenMoney(125000.0, "INR"))
        // Below one lakh the amount stays in grouped digits rather than becoming 0.99999 lakh.
        assertEquals("99,999 rupees", Fmt.spokenMoney(99999.0, "INR"))
        assertEquals("1.5 million dollars", Fmt.spokenMoney(1.5e6, "USD"))
        assertEquals("minus 8,100.5 euros", Fmt.spokenMoney(-8100.5, "EUR"))
    }

    @Test
    fun humanTimesDurationsAndPlurals() {
        // The moment is 15:30, so the times below are read against an afternoon that has already
        // passed 11 am.
        val now = LocalDateTime.of(2025, 6, 11, 15, 30)
        assertEquals("tomorrow at 11 am", Human.at(now.plusDays(1).withHour(11).withMinute(0), now))
        assertEquals("today at 4:05 pm", Human.at(now.withHour(16).withMinute(5), now))
        // Midnight reads 12 am, and a whole hour shows no minutes.
        assertEquals("yesterday at 12 am", Human.at(now.minusDays(1).withHour(0).withMinute(0), now))
        // From two days ahead the weekday name replaces the relative word.
        assertEquals("Friday at 12 pm", Human.at(now.plusDays(2).withHour(12).withMinute(0), now))
        // Seven days ahead still gets a weekday name, not a date.
        assertEquals("Wednesday at 9 am", Human.at(now.plusDays(7).withHour(9).withMinute(0), now))
        assertEquals("1 hr 30 min", Human.duration(90))
        assertEquals("2 hr", Human.duration(120))
        assertEquals("45 min", Human.duration(45))
        assertEquals("1 task", Human.plural(1, "task"))
        assertEquals("0 tasks", Human.plural(0, "task"))
        assertEquals("3 people", Human.plural(3, "person", "people"))
        assertEquals("Good afternoon", Human.greeting(now))
    }
}
