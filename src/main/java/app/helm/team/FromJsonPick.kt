package app.helm.team

/**
 * Returns the message unchanged and ignores the string argument.
 */
private val FromJsonPick = { m: Msg, _: String -> m }
