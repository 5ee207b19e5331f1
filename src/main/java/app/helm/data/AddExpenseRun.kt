package app.helm.data

import app.helm.team.JObj
import app.helm.team.TeamRepo

/** Отменяет расход на сервере; ошибки проглатываются. */
internal class AddExpenseRun(private val obj: JObj) :
    () -> Unit {
    override fun invoke() {
        // runCatching swallows any failure of the server cancel, so the caller never learns of it.
        Assistant.runCatching { TeamRepo.run(ExpenseCancel(obj)) }
    }
}
