package app.helm.data

/**
 * One reply shown in the chat log.
 *
 * @param share optional text body that can be offered for sharing.
 * @param kind tags the reply, e.g. for searching the history. Empty when untagged.
 * @param undo optional undo closure. Transient: a reply loaded back from disk has no undo.
 * @param openConv optional conversation id the reply points to. 0 = none.
 */
data class Reply(
    val text: String,
    val detail: String = "",
    val ok: Boolean = true,
    val share: String? = null,
    val kind: String = "",
    val undo: (() -> Unit)? = null,
    val openConv: Long = 0L,
)
