/*
 * Derives topic tags from a token list. Explicit tags come from any token after "hashtag" or "tag"
 * and from #-prefixed tokens with the # dropped. Rule tags follow, added in rule order for each
 * rule with a keyword match, and duplicates are removed.
 */
package app.helm.core

object AutoTags {
    private val rules: List<Pair<String, List<String>>> = listOf(
        "hiring" to listOf("hire", "hiring", "candidate", "recruit", "interview", "jd", "offer letter", "role"),
        "product" to listOf("feature", "bug", "release", "roadmap", "ux", "design", "app", "launch", "build"),
        "fundraise" to listOf("investor", "investors", "vc", "raise", "fundraise", "term sheet", "pitch", "deck", "angel", "valuation"),
        "sales" to listOf("client", "customer", "deal", "lead", "pipeline", "demo", "proposal", "pricing", "contract"),
        "ops" to listOf("gst", "invoice", "compliance", "payroll", "vendor", "legal", "bank"),
        "team" to listOf("team", "one on one", "1:1", "feedback", "culture", "offsite")
    )

    fun of(tokens: List<String>): List<String> {
        // Space padding lets " $it " match the first and last tokens and phrases like "term
        // sheet", while "app" never matches inside "apple".
        val text = " " + tokens.joinToString(" ") + " "
        // A trailing "tag" adds nothing, since windowed(2) drops partial windows.
        val explicit = tokens.windowed(2).filter { it[0] == "hashtag" || it[0] == "tag" }.map { it[1] } +
            tokens.filter { it.startsWith("#") && it.length > 1 }.map { it.drop(1) }
        return (explicit + rules.filter { (_, kws) -> kws.any { text.contains(" $it ") } }.map { it.first }).distinct()
    }
}
