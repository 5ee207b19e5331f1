/*
 * Formats numbers and money amounts as text. `number` does the rounding, digit grouping and
 * fraction trimming, and `money`, `spokenMoney` and `trim` all build on it. INR amounts use Indian
 * grouping or lakh and crore words, and other currencies use thousands grouping or million.
 */
package app.helm.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/** Number and money formatting for speech and display. */
object Fmt {

    /**
     * Rounds to maxDecimals places, then groups the whole part and drops trailing fraction zeros.
     * Indian grouping keeps the last three digits and pairs the rest, so 1234567.5 becomes
     * 12,34,567.5.
     */
    fun number(v: Double, indian: Boolean = true, maxDecimals: Int = 2): String {
        val neg = v < 0
        val a = abs(v)
        val factor = 10.0.pow(maxDecimals)
        val rounded = Math.round(a * factor) / factor
        val whole = rounded.toLong()
        val frac = rounded - whole
        val digits = whole.toString()
        val intPart = if (indian && digits.length > 3) {
            val last3 = digits.takeLast(3)
            val rest = digits.dropLast(3)
            val parts = rest.reversed().chunked(2).joinToString(",").reversed()
            "$parts,$last3"
        } else {
            digits.reversed().chunked(3).joinToString(",").reversed()
        }
        val fracPart = if (frac > 1e-9 && maxDecimals > 0) {
            var f = String.format(Locale.US, "%.${maxDecimals}f", frac).substring(1).trimEnd('0')
            if (f == ".") f = ""
            f
        } else ""
        return (if (neg) "-" else "") + intPart + fracPart
    }

    fun money(v: Double, currency: String): String =
        Currency.symbol(currency) + number(v, indian = currency == "INR")

    /** Spoken money amount followed by the currency's spoken name. */
    fun spokenMoney(v: Double, currency: String): String {
        val neg = v < 0
        val a = abs(v)
        val amount = when {
            // INR 2500000 gives 25 lakh, while non-INR amounts under a million fall through to
            // plain thousands grouping.
            currency == "INR" && a >= 1e7 -> "${trim(a / 1e7)} crore"
            currency == "INR" && a >= 1e5 -> "${trim(a / 1e5)} lakh"
            currency != "INR" && a >= 1e6 -> "${trim(a / 1e6)} million"
            else -> number(a, indian = false)
        }
        return (if (neg) "minus " else "") + "$amount ${Currency.spokenName(currency)}"
    }

    /**
     * Always uses thousands grouping, so the lakh, crore and million counts in spokenMoney read
     * like 25 or 1.5.
     */
    fun trim(v: Double): String = number(v, indian = false, maxDecimals = 2)

    fun capitalize(s: String): String =
        if (s.isEmpty()) s else (if (s[0].isLowerCase()) s[0].titlecase() else s[0].toString()) + s.substring(1)

    /** Capitalizes each non-blank part of a name and joins them with single spaces. */
    fun titleCaseName(s: String): String =
        s.split(' ').filter { it.isNotBlank() }.joinToString(" ") { capitalize(it) }
}
