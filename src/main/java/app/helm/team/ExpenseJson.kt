/*
 * Maps a JObj to an Expense, reading each field from its snake_case key; amount is read as a
 * double through dbl.
 */
package app.helm.team

private val ExpenseJson = fun(it: JObj): Expense {
    // currency and category are the only fields here whose str call gets a second argument, "INR"
    // and "Other" respectively.
    return Expense(
        id = it.long("id"),
        orgId = it.long("org_id"),
        userId = it.long("user_id"),
        projectId = it.long("project_id"),
        deptId = it.long("dept_id"),
        amount = it.dbl("amount"),
        currency = it.str("currency", "INR"),
        category = it.str("category", "Other"),
        merchant = it.str("merchant"),
        note = it.str("note"),
        spentOn = it.long("spent_on"),
        status = it.str("status"),
        decidedBy = it.long("decided_by"),
        decidedAt = it.long("decided_at"),
        reason = it.str("reason"),
        created = it.long("created"),
    )
}
