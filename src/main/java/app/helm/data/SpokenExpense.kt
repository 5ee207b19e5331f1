package app.helm.data

import app.helm.core.Fmt
import app.helm.team.Expense

/** Расход для озвучки: имя и сумма. */
internal object SpokenExpense : (Expense) -> CharSequence {
    /**
     * Short name from first, a comma, then the amount in spoken form.
     */
    override fun invoke(it: Expense) =
        "${Assistant.ts().first(it.userId)}, " + Fmt.spokenMoney(it.amount, it.currency)
}
