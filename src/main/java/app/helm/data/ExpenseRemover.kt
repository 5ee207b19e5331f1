package app.helm.data

import app.helm.core.Expense

/**
 * Returns a state copy without any expense that has this expense's id.
 */
internal class ExpenseRemover(private val expense: Expense) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) = s.copy(expenses = s.expenses.filter { it.id != expense.id })
}
