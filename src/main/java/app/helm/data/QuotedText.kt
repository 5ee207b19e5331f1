package app.helm.data

/** Текст в кавычках. */
internal object QuotedText : (String) -> CharSequence {
    /**
     * Typographic quotes; quotes already inside the text are not escaped.
     */
    override fun invoke(it: String) = "“$it”"
}
