/*
 * Lowercases text, applies the rewrite table in order, then strips stray punctuation and collapses
 * spaces, and tokens splits the result.
 */
package app.helm.core

/**
 * Turns spoken/typed input into a clean lowercase token string:
 * unifies quotes and dashes, expands contractions and applies a fixed
 * list of rewrites.
 */
object Normalizer {
    /**
     * Rules run top to bottom on already lowercased text, so later rules see earlier output:
     * $1,000 becomes 1,000 dollars, then 1000 dollars.
     */
    private val replacements: List<Pair<Regex, String>> = listOf(
        Regex("what's") to "what is",
        Regex("what're") to "what are",
        Regex("don't") to "do not",
        Regex("") to "",
        Regex("let's") to "let us",
        Regex("") to "",
        Regex("") to "",
        Regex("₹") to " rupees ",
        Regex("₨") to " rupees ",
        Regex("\\$\\s*(\\d[\\d,]*(?:\\.\\d+)?)") to "$1 dollars",
        Regex("") to "",
        Regex("(\\d)\\s*%") to "$1 percent",
        Regex("%") to " percent ",
        Regex("\\b(\\d+(?:\\.\\d+)?)([a-z])") to "$1 $2",
        Regex("\\b(rs|inr)\\.?(\\d)") to "$1 $2",
        Regex("") to "",
        Regex("(\\d),(?=\\d)") to "$1",
        Regex("[,;!?]") to " ",
        Regex("×") to " times ",
    )

    fun normalize(raw: String): String {
        var s = raw.lowercase()
            .replace('\u2019', '\'').replace('\u2014', ' ').replace('\u2013', ' ')
        for ((re, rep) in replacements) s = re.replace(s, rep)
        // Colons and dots survive only between two digits, which keeps 5:30 and 2.5.
        s = Regex("(?<!\\d):|:(?!\\d)").replace(s, " ")
        s = Regex("(?<!\\d)\\.|\\.(?!\\d)").replace(s, " ")
        // Apostrophes are removed after contractions expand, so it's becomes its.
        s = Regex("[\"“”‘]").replace(s, " ").replace("'", "")
        s = Regex("\\s+").replace(s, " ")
        return s.trim()
    }

    /**
     * Relies on normalize having collapsed spaces.
     */
    fun tokens(normalized: String): List<String> =
        if (normalized.isBlank()) emptyList() else normalized.split(' ')
}
