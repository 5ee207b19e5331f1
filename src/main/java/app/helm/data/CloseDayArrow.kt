/*
 * Formats a task as an arrow followed by its title.
 */
package app.helm.data

import app.helm.core.Task

internal object CloseDayArrow : (Task) -> CharSequence {
    override fun invoke(t: Task) = "→ ${t.title}"
}
