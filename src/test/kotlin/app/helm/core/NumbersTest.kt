/*
 * Checks that Numbers finds values in token lists, whether written as digits, in words, or with
 * lakh, crore, k or million after them. The read helper first normalizes and tokenizes the line,
 * as the app's input goes through Normalizer before Numbers sees it.
 */
package app.helm.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NumbersTest {
    /**
     * Only each found value is kept; positions are dropped so the assertions compare plain lists
     * of doubles.
     */
    private fun read(line: String) = Numbers.findAll(Normalizer.tokens(Normalizer.normalize(line))).map { it.value }

    @Test
    fun readsNumeralsGroupsAndDecimals() {
        assertEquals(listOf(1200.0), read("1200"))
        assertEquals(listOf(1200.0), read("1,200"))
        // Even a raw token that has not been normalized reads "1,200" as one number.
        assertEquals(listOf(1200.0), Numbers.findAll(listOf("1,200")).map { it.value })
        assertEquals(listOf(2.5), read("2.5"))
        // "2 and 3" stays two numbers; "and" only joins number words.
        assertEquals(listOf(2.0, 3.0), read("2 and 3"))
    }

    @Test
    fun readsSpokenNumbers() {
        assertEquals(listOf(18.0), read("eighteen"))
        assertEquals(listOf(25.0), read("twenty five"))
        // After "hundred", "and" joins the parts: 100 plus 50 gives 150.
        assertEquals(listOf(150.0), read("one hundred and fifty"))
        assertEquals(listOf(1000.0), read("a thousand"))
        assertEquals(listOf(1.5), read("one point five"))
        assertEquals(listOf(2500.0), read("two thousand five hundred"))
        // "a" alone is no number, nor is "twenty twenty" one number.
        assertEquals(emptyList<Double>(), read("a cab"))
        assertEquals(listOf(20.0, 20.0), read("twenty twenty"))
    }

    @Test
    fun readsIndianAndWesternUnits() {
        assertEquals(listOf(5e5), read("5 lakh"))
        assertEquals(listOf(1.5e7), read("1.5 crore"))
        assertEquals(listOf(1e4), read("10k"))
        assertEquals(listOf(2e6), read("2 million"))
        assertEquals(listOf(6e6), read("sixty lakh"))
        // The 1 and 3 bound the tokens read, "5" and "lakh", so "spent" and "rupees" are left out.
        assertEquals(Numbers.Num(5e5, 1, 3), Numbers.readAt(listOf("spent", "5", "lakh", "rupees"), 1))
        // A unit with no number before it reads as nothing.
        assertNull(Numbers.readAt(listOf("lakh"), 0))
        // literalize swaps a number and its unit for the digits of the value and leaves every
        // other token as it was.
        assertEquals(listOf("15000000", "and", "12.5"), Numbers.literalize(listOf("1.5", "crore", "and", "12.5")))
    }
}
