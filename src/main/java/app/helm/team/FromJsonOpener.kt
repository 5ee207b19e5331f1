/*
 * Two-argument lambda that ignores its String and returns the given message unchanged.
 */
package app.helm.team

private val FromJsonOpener = { m: Msg, _: String -> m }
