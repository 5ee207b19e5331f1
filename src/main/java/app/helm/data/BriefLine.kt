/*
 * Formats a calendar item as its start time, two spaces, then its title.
 */
package app.helm.data

import app.helm.core.CalendarItem
import app.helm.core.Human

internal object BriefLine : (CalendarItem) -> CharSequence {
    override fun invoke(it: CalendarItem) = Human.clock(it.start, Assistant.zone) + "  " + it.title
}
