/*
 * Formats a team expense as member name, money amount and category, adding the note only when it
 * isn't blank.
 */
package app.helm.data

import app.helm.core.Fmt
import app.helm.team.Expense

internal object ExpenseLine : (Expense) -> CharSequence {
    override fun invoke(it: Expense) =
        "${Assistant.ts().name(it.userId)} · ${Fmt.money(it.amount, it.currency)} · " +
                it.category + (if (it.note.isNotBlank()) " · " + it.note else "")
}
