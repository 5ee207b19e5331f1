/*
 * Immutable event record carrying its organisation, owner, creator, schedule, cancellation flag
 * and creation time.
 */
package app.helm.team

data class Event(
    val id: Long, val orgId: Long, val ownerId: Long, val creatorId: Long,
    val title: String, val place: String, val notes: String,
    val startAt: Long, val endAt: Long,
    val cancelled: Boolean, val created: Long
)
