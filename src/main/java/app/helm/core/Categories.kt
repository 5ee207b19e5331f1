/*
 * Turns a phrase, already split into tokens, into an expense category and a merchant label. Each
 * lookup joins the tokens with single spaces and pads both ends, so a keyword matches whole tokens
 * only, and a two-word keyword such as "google ads" matches two adjacent tokens. Keyword groups
 * are scanned in list order, and the first group with a hit wins.
 */
package app.helm.core

object Categories {
  /**
   * "Other" has no keyword group, so detect returns it only as the fallback.
   */
  val all =
    listOf(
      "Travel", "Food", "Software", "Office", "Marketing",
      "Payroll", "Legal & compliance", "Hardware", "Other",
    )

  /**
   * A list of pairs keeps its order, and that order settles overlaps: "uber lunch" hits Travel's
   * "uber" before Food's "lunch".
   */
  private val keywords: List<Pair<String, List<String>>> =
    listOf(
      "Travel" to listOf("uber", "ola", "rapido", "cab", "taxi", "auto", "flight", "flights", "train", "metro", "bus", "fuel", "petrol", "diesel", "parking", "toll", "hotel", "airbnb", "travel", "indigo", "makemytrip", "irctc"),
      "Food" to listOf("lunch", "dinner", "breakfast", "coffee", "tea", "chai", "snacks", "swiggy", "zomato", "food", "meal", "starbucks", "restaurant", "drinks", "blinkit", "zepto"),
      "Software" to listOf("aws", "gcp", "azure", "notion", "slack", "figma", "github", "zoom", "subscription", "saas", "domain", "hosting", "software", "license", "workspace", "canva", "openai", "vercel", "heroku", "app", "tool", "tools"),
      "Office" to listOf("rent", "wifi", "internet", "broadband", "electricity", "stationery", "coworking", "office", "printing", "courier", "cleaning", "furniture", "supplies"),
      "Marketing" to listOf("ads", "ad", "marketing", "campaign", "linkedin", "facebook", "instagram", "google ads", "influencer", "event", "conference", "booth", "swag", "merch", "seo", "pr"),
      "Payroll" to listOf("salary", "salaries", "payroll", "contractor", "freelancer", "intern", "stipend", "bonus", "consultant"),
      "Legal & compliance" to listOf("ca", "lawyer", "legal", "gst filing", "roc", "registration", "compliance", "trademark", "audit", "accountant", "filing", "stamp", "notary"),
      "Hardware" to listOf("laptop", "phone", "monitor", "keyboard", "mouse", "headphones", "macbook", "iphone", "hardware", "device"),
    )

  private val brands =
    setOf(
      "uber", "ola", "rapido", "swiggy", "zomato", "aws", "notion",
      "slack", "figma", "github", "zoom", "starbucks", "indigo",
      "makemytrip", "irctc", "airbnb", "canva", "linkedin", "vercel", "blinkit", "zepto",
      "amazon", "flipkart",
    )

  /**
   * Never returns null; a phrase with no keyword hit gives "Other".
   */
  fun detect(tokens: List<String>): String {
    val s = " ${tokens.joinToString(" ")} "
    for ((name, words) in keywords) {
      if (words.any { s.contains(" $it ") }) return name
    }
    return "Other"
  }

  /**
   * Unlike detect, this returns null when nothing matches.
   */
  fun fromWord(tokens: List<String>): String? {
    val s = " ${tokens.joinToString(" ")} "
    // Display names are lowercased first, so "Legal & compliance" matches only if "&" is its own
    // token.
    all.firstOrNull { s.contains(" ${it.lowercase()} ") }?.let { return it }
    // These checks run before the keyword loop, so "legal fee flight" gives Legal & compliance
    // rather than Travel.
    if (s.contains(" legal ") || s.contains(" compliance ")) return "Legal & compliance"
    if (s.contains(" salary ") || s.contains(" salaries ")) return "Payroll"
    for ((name, words) in keywords) {
      if (words.any { s.contains(" $it ") }) return name
    }
    return null
  }

  fun merchant(tokens: List<String>): String {
    // A brand wins over an at/from phrase, and brands are tested in token order.
    tokens.firstOrNull { it in brands }?.let { return Fmt.capitalize(it) }
    val i = tokens.indexOfFirst { it == "at" || it == "from" }
    // Only the first "at" or "from" is used: "lunch from the cafe" gives "", while "lunch at cafe"
    // gives Fmt.capitalize("cafe").
    if (i >= 0 && i + 1 < tokens.size && !Numbers.isNumeric(tokens[i + 1]) && tokens[i + 1] !in setOf("the", "a")) {
      return Fmt.capitalize(tokens[i + 1])
    }
    return ""
  }
}
