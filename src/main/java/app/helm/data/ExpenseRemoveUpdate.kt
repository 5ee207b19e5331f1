package app.helm.data

import app.helm.core.Expense

/** Убирает расход из локального состояния. */
internal class ExpenseRemoveUpdate(private val expense: Expense) :
    () -> Unit {
    override fun invoke() {
        // This changes local state only; nothing here calls the server.
        Store.update(ExpenseRemover(expense))
    }
}
