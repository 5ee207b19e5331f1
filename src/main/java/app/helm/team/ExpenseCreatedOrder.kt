/*
 * Compares Expenses by created, smaller value first; a non-Expense argument fails the cast.
 */
package app.helm.team

class ExpenseCreatedOrder<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Expense).created, (b as Expense).created)
}
