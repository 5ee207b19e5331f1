package app.helm.team

// ---- Models ----
data class Expense(
    val id: Long, val orgId: Long, val userId: Long, val projectId: Long, val deptId: Long,
    val amount: Double, val currency: String, val category: String, val merchant: String,
    val note: String, val spentOn: Long, val status: String, val decidedBy: Long,
    val decidedAt: Long, val reason: String, val created: Long
)
