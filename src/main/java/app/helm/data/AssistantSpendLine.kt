/*
 * Formats one entry as its key, two spaces, then the amount formatted by Fmt.money with the
 * currency string cur.
 */
package app.helm.data

import app.helm.core.Fmt

internal class AssistantSpendLine(
    private val cur: String,
) : Function1<Map.Entry<String, Double>, CharSequence> {
    override operator fun invoke(it: Map.Entry<String, Double>): CharSequence = "${it.key}  ${Fmt.money(it.value, cur)}"
}
