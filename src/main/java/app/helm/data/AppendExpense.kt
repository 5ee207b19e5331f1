/*
 * Returns a state copy with the expense appended to expenses.
 */
package app.helm.data

import app.helm.core.Expense

internal class AppendExpense(private val expense: Expense) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) = s.copy(expenses = s.expenses + expense)
}
