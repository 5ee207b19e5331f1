package app.helm.data

import app.helm.team.JObj
import app.helm.team.TeamRepo

/** Отменяет расход на сервере; ошибка доходит до вызывающего. */
internal class ExpenseCancelRun(private val obj: JObj) :
    () -> Unit {
    override fun invoke() {
        // Runs on the caller's thread, so a failed server cancel reaches the caller, which shows it
        // instead of "Undone.".
        TeamRepo.blocking(ExpenseCancel(obj))
    }
}
