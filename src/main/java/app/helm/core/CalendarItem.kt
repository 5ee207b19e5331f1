/*
 * Event record; id defaults to a fresh newId(), the extras to empty or false.
 */
package app.helm.core

data class CalendarItem(
    val id: String = newId(),
    val title: String,
    val start: Long,
    val end: Long,
    val attendees: List<String> = emptyList(),
    val meetLink: String = "",
    val shared: Boolean = false
)
