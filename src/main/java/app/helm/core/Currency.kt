/*
 * Lookups are exact, case-sensitive map hits, so only lowercase tokens match. A code with no entry
 * still gets a usable symbol and spoken name, since both fall back to the code.
 */
package app.helm.core

// Currency maps a spoken money term to an ISO-4217 code, and back to a display symbol.
object Currency {
  private val words = mapOf(
    "rupees" to "INR", "rupee" to "INR", "inr" to "INR", "rs" to "INR",
    "dollars" to "USD", "dollar" to "USD", "usd" to "USD", "bucks" to "USD",
    "euros" to "EUR", "euro" to "EUR", "eur" to "EUR",
    "pounds" to "GBP", "gbp" to "GBP",
    "dirhams" to "AED", "aed" to "AED",
  )

  fun of(token: String): String? = words[token]

  fun isCurrencyWord(token: String): Boolean = token in words

  /**
   * AED and unknown codes carry a trailing space so an amount can follow directly, as in "AED 50".
   */
  fun symbol(code: String): String =
    when (code) {
      "INR" -> "₹"
      "USD" -> "$"
      "EUR" -> "€"
      "GBP" -> "£"
      "AED" -> "AED "
      else -> "$code "
    }

  fun spokenName(code: String): String =
    when (code) {
      "INR" -> "rupees"
      "USD" -> "dollars"
      "EUR" -> "euros"
      "GBP" -> "pounds"
      "AED" -> "dirhams"
      else -> code
    }
}
