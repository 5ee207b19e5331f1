package app.helm.team

/** A connection between two users and each side's approval. */
data class Connection(
    val id: Long,
    val aId: Long,
    val bId: Long,
    val okA: Boolean,
    val okB: Boolean,
    val status: String,
    val requestedBy: Long,
    val introducedBy: Long,
    val note: String,
    val created: Long
) {
    /**
     * A non-member "me" is treated as side b, so it returns aId.
     */
    fun other(me: Long): Long = if (aId == me) bId else aId
    fun mineOk(me: Long): Boolean = if (aId == me) okA else okB
}
