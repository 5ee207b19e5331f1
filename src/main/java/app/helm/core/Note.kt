package app.helm.core

/**
 * A note record whose id and creation time in milliseconds get default values when it is built.
 */
data class Note(
    val id: String = newId(),
    val text: String,
    val tags: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val kind: String = "note",
    val title: String = "",
)
