package app.helm.data

/** Тег → строка хештега. */
internal object HashtagText : (String) -> CharSequence {
    /**
     * No trimming and no check for a leading '#', so "#x" becomes "##x".
     */
    override fun invoke(it: String) = "#$it"
}
