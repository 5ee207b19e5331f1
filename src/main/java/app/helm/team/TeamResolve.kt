package app.helm.team

import app.helm.core.Normalizer
import app.helm.core.WakeMatcher

/**
 * app/helm/team/TeamResolve.kt — RESOLVE A SPOKEN TARGET AND SPLIT A LINE.
 *
 *   "message the eng team saying let's ship"
 *                ^^^^^^^^             ← spoken target
 *                                ^^^^^^^^^^ ← the body
 *
 * Targets are people, and non-direct conversations reachable by department,
 * project, org or title. Matching tolerates a plural "s" and a one-letter
 * typo on longer words.
 *
 * Split point is explicit delivery vocabulary ("saying", "that", "about"),
 * NOT speech pauses.
 */
object TeamResolve {

  /** What a spoken target resolves to. */
  sealed interface Target {
    val label: String
    data class PersonT(val userId: Long, override val label: String) : Target
    data class ConvT(val convId: Long, override val label: String,
                     val memberIds: List<Long>) : Target
  }

  data class Split(val target: Target, val text: String)

  private val LEAD = setOf("the", "our", "my", "to", "a")
  private val TAIL = setOf("team", "group", "department", "dept", "chat",
    "channel", "folks", "people", "guys")
  private val SEPARATORS = setOf("that", "saying", "say", "about", "and", "to")

  private fun norm(s: String) = Normalizer.tokens(Normalizer.normalize(s))

  /** Every reachable target with the token phrases that name it. Built fresh
   *  each call. */
  private fun phrases(s: TeamState): List<Pair<List<String>, Target>> {
    val out = mutableListOf<Pair<List<String>, Target>>()
    for (uid in s.reachable()) {
      val p = s.person(uid) ?: continue
      val name = norm(p.name)
      if (name.isEmpty()) continue
      out.add(name to Target.PersonT(uid, p.name))
      // First name alone, and first name plus last-name initial, both land.
      out.add(listOf(name.first()) to Target.PersonT(uid, p.name))
      if (name.size > 1) {
        out.add(listOf(name.first(), name.last().take(1)) to
          Target.PersonT(uid, p.name))
      }
    }
    for (c in s.visibleConvs()) {
      if (c.kind == "direct") continue
      val members = s.convMembersOf(c.id)
      val label = s.convTitle(c)
      when (c.refType) {
        "dept" -> {
          val d = s.depts[c.refId] ?: continue
          out.add(norm(d.name) to Target.ConvT(c.id, label, members))
          // The project name followed by the department name also reaches it.
          s.projects[d.projectId]?.let { pr ->
            out.add((norm(pr.name) + norm(d.name)) to Target.ConvT(c.id, label, members))
          }
        }
        "project" -> s.projects[c.refId]?.let { pr ->
          out.add(norm(pr.name) to Target.ConvT(c.id, label, members))
        }
        "org" -> {
          for (alias in listOf("leadership", "everyone", "all heads", "all",
            "team", "the team", "management", "board")) {
            out.add(norm(alias) to Target.ConvT(c.id, label, members))
          }
          s.orgs[c.orgId]?.let { o ->
            out.add(norm(o.name) to Target.ConvT(c.id, label, members))
          }
        }
        else -> out.add(norm(c.title) to Target.ConvT(c.id, label, members))
      }
    }
    // Longest phrases are tried first: "eng lead" should beat a loose "eng".
    return out.filter { it.first.isNotEmpty() }.sortedByDescending { it.first.size }
  }

  private fun matchesAt(tokens: List<String>, i: Int, phrase: List<String>): Boolean {
    if (i + phrase.size > tokens.size) return false
    for (j in phrase.indices) {
      val got = tokens[i + j]; val want = phrase[j]
      // Exact match, or the spoken word with a trailing "s": "teams" hits "team", but "team" never
      // hits a phrase word "teams".
      if (got == want || got == want + "s") continue
      // Both words must have at least five letters for a one-edit typo to count, so "ops" never
      // fuzzily hits "opa" while "design" still hits "desing".
      if (want.length >= 5 && got.length >= 5 &&
        WakeMatcher.levenshtein(got, want) <= 1) continue
      return false
    }
    return true
  }

  /**
   * Split an utterance into target + text. Returns null when no target head
   * is found or nothing remains after it. [original] supplies the casing and
   * punctuation the user actually said (speech hands us lowercase tokens).
   */
  fun split(s: TeamState, rest: String, original: String = rest): Split? {
    val norm = norm(rest)
    var i = 0
    // Leading fillers are skipped only once, before any phrase is tried, so every candidate phrase
    // is matched at the same start index.
    while (i < norm.size && norm[i] in LEAD) i++
    for ((phrase, target) in phrases(s)) {
      if (!matchesAt(norm, i, phrase)) continue
      var after = i + phrase.size
      // Swallow channel-ish words after the name: "the eng team that …"
      while (after < norm.size && norm[after] in TAIL) after++
      while (after < norm.size && norm[after] in SEPARATORS) after++
      if (after >= norm.size) continue
      // Map the normalized cut back onto the original string by word count.
      val text = restoreCase(original, norm.subList(after, norm.size))
      return Split(target, text)
    }
    return null
  }

  /** Resolve every recipient named in a spoken list ("the eng team and the ops org"). */
  fun many(s: TeamState, spoken: String): List<Target> {
    val norm = norm(spoken).filter {
      // Fillers are dropped anywhere in the list, not only at the head, so phrase words that are
      // themselves fillers (e.g. the org alias "the team") cannot match here.
      it !in LEAD && it !in TAIL && it != "and" && it != "with"
    }
    val table = phrases(s)
    val out = mutableListOf<Target>()
    var i = 0
    while (i < norm.size) {
      val hit = table.firstOrNull { matchesAt(norm, i, it.first) }
      if (hit != null) {
        // Duplicate targets keep their first position; a phrase naming someone twice adds them
        // once.
        if (hit.second !in out) out.add(hit.second)
        // On a hit, jump past the whole phrase; because the table is longest-first, "eng lead"
        // consumes both words before "eng" alone is tried.
        i += hit.first.size
      } else i++
    }
    return out
  }

  /** Resolve the first person target named in [spoken]. */
  fun person(s: TeamState, spoken: String): Long? =
    (many(s, spoken).firstOrNull { it is Target.PersonT } as? Target.PersonT)?.userId

  /** Take the last `body.size` WORDS of the original so the stored message
   *  keeps its casing/punctuation, when they normalize back to [body]. */
  private fun restoreCase(original: String, body: List<String>): String {
    val origWords = original.trim().split(Regex("\\s+"))
    // Align from the right; fall back to the normalized body on any mismatch.
    val size = body.size
    // Zero words, or more body words than original words, cannot be aligned from the right.
    if (size in 1..origWords.size) {
      val tail = origWords.takeLast(size)
      // The original tail is kept only when it normalizes to exactly the body tokens; any
      // tokenizing difference falls back to the lowercase body.
      if (norm(tail.joinToString(" ")) == body) {
        return tail.joinToString(" ").replaceFirstChar { it.uppercase() }
      }
    }
    return body.joinToString(" ").replaceFirstChar { it.uppercase() }
  }
}
