/*
 * Orders suggestions by score, highest first, because b's score is compared before a's.
 */
package app.helm.data

import app.helm.core.Suggestion

class AssistantRankNowComparator : Comparator<Suggestion> { override fun compare(a: Suggestion, b: Suggestion) = compareValues(b.score, a.score) }
