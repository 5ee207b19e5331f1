/*
 * Formats a text and an optional due time as one bullet line.
 */
package app.helm.data

import app.helm.core.Human
import java.time.LocalDateTime

internal class ExecuteLineFormatter(private val now: LocalDateTime) : (Pair<String, Long?>) -> CharSequence {
    override fun invoke(pair: Pair<String, Long?>): CharSequence {
        val (s,dueMillis)=pair
        // A null due time gives just the bullet and the text.
        return "• $s" + if (dueMillis != null) " · " + Human.at(dueMillis, now) else ""
    }

}
