/*
 * Turns a normalized spoken question into a numeric answer. evaluate strips filler phrases, turns
 * number words into digits, drops currency words and picks the currency for the answer. It then
 * tries a fixed sequence of pattern matchers, and the first non-null CalcResult wins. Each matcher
 * reads operands through the shared N pattern and returns a value, a short display, a spoken
 * sentence and a working line. As a last resort, arithmetic rewrites operator words into symbols
 * and evaluates them with the Expr parser; null means the text was not taken as a calculation.
 */
package app.helm.core

import kotlin.math.abs
import kotlin.math.pow

/**
 * HELM's calculator. Rule-based and on-device, using local math only.
 *
 * Handles GST, runway, EMI, CAGR, splits, percentages and basic
 * arithmetic.
 */
object Calculator {

    /**
     * One captured group holding an unsigned integer or decimal. There is no sign, comma or
     * leading dot, so "-5" captures only "5".
     */
    private const val N = "(\\d+(?:\\.\\d+)?)"

    /** Evaluate a GST, runway, EMI, CAGR, split, percentage or arithmetic question. */
    fun evaluate(normalized: String, currency: String = "INR"): CalcResult? {
        // The trailing + strips a whole chain such as "please calculate what is" in one pass.
        // Every alternative ends in a space, so a lead is only removed when more text follows it.
        val lead = Regex(
            "^(hey |ok |okay )?(please )?(can you |could you )?(tell me |calculate |compute |" +
            "work out |figure out |what is |what are |whats |how much is |how many is |" +
            "what will be |what would be |do the math on )+"
        )
        // The " please" suffix is removed only after trimming, so it must be the very last word.
        var q = lead.replace(normalized, "").trim().removeSuffix(" please").trim()
        // Resolve spoken number words to digits, and drop every currency word — the
        // regexes below read digits, and "rupees"/"dollars" must never be parsed as
        // operands.
        q = Numbers.literalize(Normalizer.tokens(q))
            .filter { !Currency.isCurrencyWord(it) }
            .joinToString(" ")
        // Detect a currency the user spoke; it names this answer. Math is unitless,
        // so "a thousand dollars plus eighteen percent GST" comes back in dollars
        // even when the default currency is rupees.
        val cur = Normalizer.tokens(normalized).firstNotNullOfOrNull { Currency.of(it) } ?: currency

        // Order matters: the specific forms first.
        gst(q, cur)?.let { return it }
        runway(q, cur)?.let { return it }
        emi(q, cur)?.let { return it }
        cagr(q)?.let { return it }
        split(q, cur)?.let { return it }
        percentChange(q)?.let { return it }
        whatPercent(q)?.let { return it }
        // percentOf must run before arithmetic: arithmetic turns "percent" into "/ 100" but leaves
        // "of", so "15 percent of 800" would fail its character check.
        percentOf(q, cur)?.let { return it }
        arithmetic(q, cur)?.let { return it }
        return null
    }

    private fun money(v: Double, cur: String) = Fmt.money(v, cur)
    private fun said(v: Double, cur: String) = Fmt.spokenMoney(v, cur)

    private fun gst(t: String, cur: String): CalcResult? {
        // Once this check passes, gst answers whenever any amount is found, so later matchers
        // never see such text. The amount lookup below prefers a non-percent number after
        // on/of/for, then a number before plus/with/including, then the first number that differs
        // from the rate.
        if ("gst" !in t && "tax" !in t) return null
        // A rate said elsewhere ("gst of 12 percent on 5000") counts too; with none, the rate is 18.
        val rate = (Regex("$N percent (?:gst|tax)").find(t) ?: Regex("$N percent").find(t))?.groupValues?.get(1)?.toDouble() ?: 18.0
        val inclusive = ("including" in t || "inclusive" in t || "included" in t)
        // A number followed by "percent" is the rate, never the amount.
        val amount = Regex("(?:on|of|for) $N( percent)?").findAll(t).firstOrNull { it.groupValues[2].isEmpty() }?.groupValues?.get(1)?.toDouble()
            ?: Regex("$N (?:plus|with|including|inclusive|\\+)").find(t)?.groupValues?.get(1)?.toDouble()
            ?: Regex("$N").findAll(t).map { it.value.toDouble() }.firstOrNull { it != rate }
            ?: return null
        // Inclusive backs the tax out of the amount: 1180 at 18 gives base 1180 / 1.18 = 1000 and
        // GST 180.
        return if (inclusive) {
            val base = amount / (1 + rate / 100)
            val gst = amount - base
            CalcResult(gst, money(gst, cur), "${said(gst, cur)} is GST. The base price is ${said(base, cur)}.",
                "${rate.trim()}% GST inside ${money(amount, cur)} · base ${money(base, cur)}")
        } else {
            // Exclusive adds tax on top: 1000 at 18 gives GST 180 and a total of 1180.
            val gst = amount * rate / 100
            val total = amount + gst
            CalcResult(gst, money(gst, cur), "${said(gst, cur)} GST. Total with GST is ${said(total, cur)}.",
                "${rate.trim()}% GST on ${money(amount, cur)} · total ${money(total, cur)}")
        }
    }

    private fun runway(t: String, cur: String): CalcResult? {
        if ("runway" !in t) return null
        val nums = Regex("$N").findAll(t).map { it.value.toDouble() }.toList()
        if (nums.size < 2) return null
        // Prefer an explicitly stated burn ("burning 5 lakh", "expenses of 5 lakh"),
        // not just whichever number sits second in the sentence.
        val burnFromLabel = Regex(
            "(?:burn|burning|spend|spending|expenses)(?: rate)?(?: of| is| at)? $N"
        ).find(t)?.groupValues?.get(1)?.toDouble()
        // For "runway 600000 cash burning 50000", the label gives a burn of 50000 and cash becomes
        // the first other number, 600000, giving 12 months. If every number equals the burn, cash
        // falls back to nums[0].
        val burn = burnFromLabel ?: nums[1]
        val cash = nums.firstOrNull { it != burn } ?: nums[0]
        // Guards against a zero or negative burn, for which the division below is meaningless.
        if (burn <= 0) return null
        val months = cash / burn
        val yrs = if (months >= 12) " (about ${(months / 12).trim()} years)" else ""
        return CalcResult(months, "${months.trim()} months",
            "You have about ${months.trim()} months of runway$yrs.",
            "${money(cash, cur)} cash ÷ ${money(burn, cur)} monthly burn")
    }

    private fun emi(t: String, cur: String): CalcResult? {
        if ("emi" !in t) return null
        // Only the exact form "P at R percent for N years|months" is accepted.
        val m = Regex("$N (?:at|@) $N percent (?:for|over) $N (year|years|month|months)").find(t) ?: return null
        val p = m.groupValues[1].toDouble()
        val r = m.groupValues[2].toDouble() / 12 / 100
        val n = m.groupValues[3].toDouble() * if (m.groupValues[4].startsWith("year")) 12 else 1
        // Standard amortizing formula with monthly rate r. At zero rate it would be 0/0, so the
        // principal is split evenly instead. For example, 100000 at 12 percent for 12 months gives
        // r = 0.01 and about 8885 a month.
        val emi = if (r == 0.0) p / n else p * r * (1 + r).pow(n) / ((1 + r).pow(n) - 1)
        return CalcResult(emi, "${money(emi, cur)}/mo", "The EMI is ${said(emi, cur)} a month.",
            "${money(p, cur)} at ${m.groupValues[2]}% for ${n.trim()} months · total ${money(emi * n, cur)}")
    }

    private fun cagr(t: String): CalcResult? {
        if ("cagr" !in t && "annual growth" !in t) return null
        // The rate is the n-th root of end/start minus one. From 100 to 121 in 2 years gives
        // sqrt(1.21) − 1 = 10%.
        val m = Regex("from $N to $N (?:in|over) $N years?").find(t) ?: return null
        val start = m.groupValues[1].toDouble()
        val end = m.groupValues[2].toDouble()
        val years = m.groupValues[3].toDouble()
        // A non-positive start makes the ratio and root undefined, and zero years would divide by
        // zero.
        if (start <= 0 || years <= 0) return null
        val rate = ((end / start).pow(1.0 / years) - 1) * 100
        return CalcResult(rate, "${rate.trim()}%", "The CAGR is ${rate.trim()} percent.",
            "From ${start.fmt()} to ${end.fmt()} over ${years.trim()} years")
    }

    private fun split(t: String, cur: String): CalcResult? {
        // Unlike gst or emi there is no keyword gate; the verb and preposition in the pattern are
        // enough.
        val m = Regex("(?:split|divide|share) $N (?:between|among|amongst|by|into|in) $N").find(t) ?: return null
        val total = m.groupValues[1].toDouble()
        val n = m.groupValues[2].toDouble()
        if (n <= 0) return null
        val each = total / n
        return CalcResult(each, "${money(each, cur)} each", "${said(each, cur)} each.",
            "${money(total, cur)} split ${n.trim()} ways")
    }

    private fun percentChange(t: String): CalcResult? {
        // From 80 to 100 gives (100 − 80) / 80 = 25, spoken as "up 25 percent". A zero start is
        // rejected below.
        val m = Regex("(?:growth|change|increase|decrease|grew|difference)(?: in percent| percent)? from $N to $N").find(t) ?: return null
        val a = m.groupValues[1].toDouble()
        val b = m.groupValues[2].toDouble()
        if (a == 0.0) return null
        val pct = (b - a) / a * 100
        val dir = if (pct >= 0) "up" else "down"
        return CalcResult(pct, "${pct.trim()}%", "That is $dir ${abs(pct).trim()} percent.",
            "${a.fmt()} → ${b.fmt()}")
    }

    private fun whatPercent(t: String): CalcResult? {
        // Groups 1–2 belong to the first phrasing and 3–4 to the second. The groups of the branch
        // that did not match are empty strings, hence the ifEmpty fallbacks. "20 is what percent
        // of 80" uses 3 and 4 and gives 25.
        val m = Regex("(?:what percent(?:age)? (?:is|of) $N (?:of|out of) $N)|(?:$N is what percent(?:age)? of $N)").find(t) ?: return null
        val part = m.groupValues[1].ifEmpty { m.groupValues[3] }.toDouble()
        val whole = m.groupValues[2].ifEmpty { m.groupValues[4] }.toDouble()
        if (whole == 0.0) return null
        val pct = part / whole * 100
        return CalcResult(pct, "${pct.trim()}%", "${pct.trim()} percent.", "${part.fmt()} of ${whole.fmt()}")
    }

    private fun percentOf(t: String, cur: String): CalcResult? {
        // "15 percent of 8 lakh"
        Regex("$N percent of $N").find(t)?.let { m ->
            val r = m.groupValues[1].toDouble(); val n = m.groupValues[2].toDouble()
            // This form is unitless, so it is formatted as a plain number rather than money.
            val v = r * n / 100
            return CalcResult(v, v.fmt(), "${v.trim()}.", "${m.groupValues[1]}% of ${n.fmt()}")
        }
        // "1 lakh plus 18 percent", "1 lakh with 18 percent", "1 lakh + 18 percent"
        Regex("$N (?:plus|\\+|with|and) $N percent(?: (?:margin|markup|more|extra))?").find(t)?.let { m ->
            val n = m.groupValues[1].toDouble(); val r = m.groupValues[2].toDouble()
            // Markup: 100000 plus 18 percent gives 100000 × 1.18 = 118000. "and" counts as plus
            // here.
            val v = n * (1 + r / 100)
            return CalcResult(v, money(v, cur), "${said(v, cur)}.", "${money(n, cur)} + ${r.trim()}%")
        }
        // "1 lakh minus 10 percent", "1 lakh less 10 percent"
        Regex("$N (?:minus|-|less|off) $N percent").find(t)?.let { m ->
            val n = m.groupValues[1].toDouble(); val r = m.groupValues[2].toDouble()
            // Reduction: 100000 minus 10 percent gives 90000.
            val v = n * (1 - r / 100)
            return CalcResult(v, money(v, cur), "${said(v, cur)}.", "${money(n, cur)} − ${r.trim()}%")
        }
        // "10 percent off 1 lakh", "10 percent discount on 1 lakh"
        Regex("$N percent (?:off|discount on) $N").find(t)?.let { m ->
            val r = m.groupValues[1].toDouble(); val n = m.groupValues[2].toDouble()
            val v = n * (1 - r / 100)
            return CalcResult(v, money(v, cur), "${said(v, cur)} after discount.", "${r.trim()}% off ${money(n, cur)}")
        }
        return null
    }

    // ---- arithmetic ----

    private val opWords = listOf(
        "multiplied by" to "*", "divided by" to "/", "to the power of" to "^",
        "raised to" to "^", "plus" to "+", "added to" to "+", "and" to "+",
        "minus" to "-", "less" to "-", "times" to "*", "into" to "*", "over" to "/",
        "squared" to "^ 2", "cubed" to "^ 3", "x" to "*"
    )

    /**
     * Operator words are replaced in list order, and only as whole space-bounded words. The
     * padding on the next line lets the first and last words match too.
     */
    private fun arithmetic(t: String, cur: String): CalcResult? {
        var expr = " $t "
        for ((w, sym) in opWords) expr = expr.replace(" $w ", " $sym ")
        // "50 percent" becomes "50 / 100". A trailing filler word is stripped only once, at the
        // very end.
        expr = expr.replace(" percent", " / 100").replace(" equals", "").replace(" equal to", "")
        expr = expr.trim().replace(Regex("\\s+(is|the|of|answer|result|total)\\s*$"), "").trim()
        // Any leftover word or unknown symbol rejects the text.
        if (!expr.matches(Regex("^[0-9.+\\-*/^() ]+$"))) return null
        // A bare number with no operator is not treated as a calculation.
        if (!expr.contains(Regex("[+\\-*/^]"))) return null
        // Unmatched parentheses, trailing characters or a malformed number such as "1.2.3" throw
        // and give null.
        val value = try { Expr(expr).parse() } catch (_: Exception) { return null }
        // Division by zero yields Infinity or NaN rather than throwing, so those results are
        // rejected here.
        if (value.isNaN() || value.isInfinite()) return null
        val shown = Fmt.number(value, cur == "INR")
        return CalcResult(value, shown, "$shown.", expr.replace("*", "×").replace("/", "÷"))
    }

    private fun Double.fmt(): String = Fmt.number(this)
    private fun Double.trim(): String = Fmt.trim(this)

    /** Recursive-descent evaluator for + - * / ^ and parentheses. */
    private class Expr(src: String) {
        // Removing spaces means "1 2" is read as the single number 12.
        private val s = src.replace(" ", "")
        private var i = 0
        // The whole string must be consumed; "2)" parses 2 and then fails this check.
        fun parse(): Double { val v = sum(); require(i == s.length) { "trailing" }; return v }
        // The loop makes + and − left-associative: 10 − 3 − 2 = 5.
        private fun sum(): Double {
            var v = product()
            while (i < s.length && (s[i] == '+' || s[i] == '-')) {
                val op = s[i++]; val r = product(); v = if (op == '+') v + r else v - r
            }
            return v
        }
        // Same left-to-right loop for * and /, binding tighter than sum.
        private fun product(): Double {
            var v = power()
            while (i < s.length && (s[i] == '*' || s[i] == '/')) {
                val op = s[i++]; val r = power(); v = if (op == '*') v * r else v / r
            }
            return v
        }
        // Recursing into power on the right makes ^ right-associative: 2^3^2 = 2^9 = 512. Since
        // the base comes from unary, −2^2 parses as (−2)^2 = 4.
        private fun power(): Double {
            var v = unary()
            if (i < s.length && s[i] == '^') { i++; v = v.pow(power()) }
            return v
        }
        private fun unary(): Double {
            // Repeated minus signs nest, so "--3" is 3; a unary plus is not accepted.
            if (i < s.length && s[i] == '-') { i++; return -unary() }
            return atom()
        }
        private fun atom(): Double {
            // A parenthesized group restarts at sum, and its closing parenthesis is required.
            if (i < s.length && s[i] == '(') { i++; val v = sum(); require(i < s.length && s[i] == ')') { ")" }; i++; return v }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            require(i > start) { "number expected" }
            return s.substring(start, i).toDouble()
        }
    }
}
