/*
 * Calls the team client's expense_cancel action with the object's expense_id and returns its JObj
 * reply.
 */
package app.helm.data

import app.helm.team.JObj
import app.helm.team.TeamClient

/** Отмена расхода на сервере. */
internal class ExpenseCancel(private val obj: JObj) :
    (TeamClient) -> JObj {
    override fun invoke(c: TeamClient) = c.act("expense_cancel", mapOf("expense_id" to obj.long("expense_id")))
}
