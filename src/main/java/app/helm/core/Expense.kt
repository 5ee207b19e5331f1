package app.helm.core

// One logged expense.
data class Expense(
  val id: String = newId(),
  val amount: Double,
  val currency: String,
  val category: String,
  val merchant: String = "",
  val note: String = "",
  val createdAt: Long = System.currentTimeMillis(),
)
