/*
 * Holds a person's directory fields and derives display initials and a first name from the name.
 */
package app.helm.team

/** A directory entry for a person. */
data class Person(
    val id: Long,
    val helmId: String,
    val name: String,
    val headline: String = "",
    val company: String = "",
    val city: String = "",
    val bio: String = "",
    val kind: String = "founder",
    /** Public key; "" when unknown */
    val pubkey: String = "",
    val keyVer: Long = 0,
) {
    /**
     * Up to two words, blanks skipped, for example "ada  lovelace king" gives "AL", and an empty
     * name gives "".
     */
    val initials: String get() =
        name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }

    /**
     * The whole name if it has no space.
     */
    val first: String get() = name.substringBefore(' ')
}
