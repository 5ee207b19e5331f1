/*
 * Feeds spoken-style lines through Normalizer and then Calculator.evaluate, with INR as the
 * default currency. Each case checks the value, the spoken sentence or the display string. A null
 * result means the line is not a calculation at all.
 */
package app.helm.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorTest {
    private fun calc(line: String, currency: String = "INR") = Calculator.evaluate(Normalizer.normalize(line), currency)
    private fun value(line: String) = calc(line)!!.value

    @Test
    fun gstOnTopAndInside() {
        // 18% of 45,000 is 8,100, and the spoken reply also gives the total, 45,000 + 8,100 =
        // 53,100.
        val gst = calc("What's 18% GST on 45,000?")!!
        assertEquals(8100.0, gst.value, 1e-9)
        assertEquals("8,100 rupees GST. Total with GST is 53,100 rupees.", gst.spoken)
        assertEquals(50.0, value("5% GST on 1000"), 1e-9)
        // The rate said after "of" is the rate, and the amount comes after "on".
        assertEquals(600.0, value("gst of 12 percent on 5000"), 1e-9)
        // GST inside a price: 1180 holds 180 of GST at 18%.
        assertEquals(180.0, value("GST included in 1180"), 1e-9)
        // Dollars in the line switch the display to $, even though the default currency is INR.
        assertEquals("$180", calc("how much gst on 1000 dollars")!!.display)
    }

    @Test
    fun runwayEmiAndCagr() {
        assertEquals(12.0, value("Runway with 60 lakh and burn of 5 lakh"), 1e-9)
        // The labelled burn wins even when it comes first.
        assertEquals(24.0, value("runway burning 2 lakh with 48 lakh in the bank"), 1e-9)
        // 75 lakh over 2.5 lakh a month is 30 months, and 30 / 12 gives the 2.5 years also spoken.
        assertEquals("You have about 30 months of runway (about 2.5 years).", calc("runway 75 lakh burn 2.5 lakh")!!.spoken)
        // EMI at 1% a month for 12 months: 1,00,000 × 0.01 × 1.01^12 / (1.01^12 − 1) ≈ 8,884.88.
        // At 0% it is plain division, 12,000 / 12 = 1,000.
        assertEquals(8884.88, value("EMI on 1 lakh at 12% for 1 year"), 0.01)
        assertEquals(1000.0, value("emi 12000 at 0% for 12 months"), 1e-9)
        // (200 / 100)^(1/5) − 1 ≈ 0.1487, given as a percentage; a starting value of 0 gives no
        // answer.
        assertEquals(14.87, value("CAGR from 100 to 200 in 5 years"), 0.01)
        assertNull(calc("CAGR from 0 to 200 in 5 years"))
    }

    @Test
    fun splitsAndPercentages() {
        assertEquals("₹3,000 each", calc("split 9000 between 3")!!.display)
        // Splitting between zero people gives no answer.
        assertNull(calc("split 9000 between 0"))
        assertEquals(50.0, value("growth from 100 to 150"), 1e-9)
        // 150 against 200 is −25%, spoken as "down 25 percent".
        assertEquals("That is down 25 percent.", calc("change from 200 to 150")!!.spoken)
        assertEquals(12.5, value("what percent is 25 of 200"), 1e-9)
        assertEquals(120000.0, value("15 percent of 8 lakh"), 1e-9)
        assertEquals(118000.0, value("1 lakh plus 18 percent"), 1e-9)
        assertEquals(90000.0, value("1 lakh minus 10 percent"), 1e-9)
        assertEquals(90000.0, value("10 percent off 1 lakh"), 1e-9)
    }

    @Test
    fun arithmeticWithPrecedenceWordsAndParentheses() {
        assertEquals(14.0, value("2 plus 3 times 4"), 1e-9)
        assertEquals(20.0, value("(2 + 3) * 4"), 1e-9)
        // Powers group from the right: 3 ^ 2 is taken first, giving 2 ^ 9 = 512.
        assertEquals(512.0, value("2 ^ 3 ^ 2"), 1e-9)
        assertEquals(-6.0, value("4 minus 10"), 1e-9)
        assertEquals(1.5, value("what is three divided by two"), 1e-9)
        assertEquals(25.0, value("5 squared"), 1e-9)
        // INR display uses lakh grouping, 1,00,000, while USD groups by thousands.
        assertEquals("1,00,000", calc("50000 multiplied by 2")!!.display)
        assertEquals("100,000", calc("50000 multiplied by 2", "USD")!!.display)
        // No operator, a leftover word, a division by zero or broken brackets: no answer.
        assertNull(calc("42"))
        assertNull(calc("2 plus bananas"))
        assertNull(calc("10 divided by 0"))
        assertNull(calc("(2 + 3"))
    }
}
