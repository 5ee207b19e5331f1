/*
 * Builds the expenses screen in one of two modes, chosen by whether ts has an organisation.
 * Without one, it lists expenses from Store.current as plain rows, newest first. With one, it
 * shows team expenses from ts, filtered by a segment tab, as cards that can carry approve, reject
 * or withdraw controls. update() clears and rebuilds the whole content column, but only when a
 * signature string changes. Each decision is sent through call with an expense_decide or
 * expense_cancel request.
 */
package app.helm.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.helm.MainActivity
import app.helm.R
import app.helm.core.Fmt
import app.helm.core.Human
import app.helm.data.Store
import java.time.LocalDateTime

/** Expenses tab: personal ledger, or team approval workflow inside an organisation. */
class ExpensesPage(act: MainActivity) : Screen(act) {
    override val title = "Expenses"
    override val actions get() = listOf(
        Triple(R.drawable.ic_plus, "Add expense") { act.push(ExpenseAddPage(act)) },
    )
    /**
     * Index into the tab list that update() builds. It is reset to 0 whenever it falls outside
     * that list.
     */
    private var tab = 0
    private val content = col(act)
    override val view = scroller(content)
    /**
     * Last signature drawn. An empty value forces the next update() to rebuild.
     */
    private var sig = ""

    override fun update() {
        val org = ts.org
        // True only when an organisation exists and ts.canApprove allows approving for it.
        val manager = org != null && ts.canApprove(org.id)
        // The signature covers only what this screen reads: tab, approval rights, team expenses
        // content, local expense count and organisation. A local edit that keeps the count the
        // same will not redraw.
        val key = "$tab|$manager|${ts.expenses.hashCode()}|${Store.current.expenses.size}|${org?.id}"
        if (key == sig) return
        sig = key
        content.removeAllViews()

        if (org == null) {
            content.put(act.text("Personal expenses", T.HEADING))
            content.put(
                act.text(
                    "Join or create an organisation to send expenses for approval. These stay on your phone.",
                    T.SMALL,
                    C.mist,
                ),
                top = dp(act, 4),
            )
            // Expenses are sorted by createdAt, newest first, before being capped at 80 rows
            // below.
            val local = Store.current.expenses.sortedByDescending { it.createdAt }
            if (local.isEmpty()) content.put(empty("Say “add expense 450 lunch with the team”."))
            for (expense in local.take(80)) {
                // Merchant "Cafe" with a blank note gives "Cafe". If merchant and note are both
                // blank, the category is used instead.
                val label = listOf(expense.merchant, expense.note).filter { it.isNotBlank() }.joinToString(", ")
                    .ifBlank { expense.category }
                content.put(
                    act.listRow(
                        label,
                        "${expense.category} · ${Human.at(expense.createdAt, LocalDateTime.now())}",
                        trailing = act.text(Fmt.money(expense.amount, expense.currency), T.BODY_STRONG),
                    ),
                )
            }
            // Returning here skips the tab and card logic, which needs a non-null org.
            return
        }

        // Managers get three tabs. Everyone else gets only "Mine", and the size check below then
        // hides the segment control.
        val tabs = if (manager) listOf("To approve", "Mine", "All") else listOf("Mine")
        // For example, a manager on "All" (tab 2) who loses approval rights now has one tab, so 2
        // >= 1 resets tab to 0.
        if (tab >= tabs.size) tab = 0
        // The segment callback stores the new index, clears sig and calls update() directly, so
        // the switch redraws at once.
        if (tabs.size > 1) content.put(
            FrameLayout(act).also { it.addView(segments(act, tabs, tab) { value -> tab = value; sig = ""; update() }) },
            bottom = dp(act, 8),
        )
        // Modes are matched by their label text, so these strings must stay identical to the tab
        // labels above.
        val mode = tabs[tab]
        // "To approve" rows come from pendingApprovals in whatever order it returns. The other two
        // tabs filter by organisation and sort newest first by created.
        val rows = when (mode) {
            "To approve" -> ts.pendingApprovals(org.id)
            "Mine" -> ts.expenses.values.filter { it.orgId == org.id && it.userId == ts.meId }.sortedByDescending { it.created }
            else -> ts.expenses.values.filter { it.orgId == org.id }.sortedByDescending { it.created }
        }
        if (rows.isEmpty()) content.put(
            empty(
                when (mode) {
                    "To approve" -> "Nothing waiting. You're all caught up."
                    "Mine" -> "Tap + or say “add expense 1,200 Uber client visit”."
                    else -> "No expenses yet."
                },
            ),
        )
        // At most 150 cards are drawn. Only cards on the "To approve" tab get decision buttons.
        for (expense in rows.take(150)) content.put(expenseCard(expense, mode == "To approve"))
    }

    /**
     * Builds one card: heading and details on the left, amount on the right, then either a status
     * line, decision buttons or a withdraw link.
     */
    private fun expenseCard(expense: app.helm.team.Expense, decide: Boolean): View {
        val card = card(act)
        val inner = row(act)
        val who = col(act)
        val heading = listOf(expense.merchant, expense.note).filter { it.isNotBlank() }.joinToString(" · ")
            .ifBlank { expense.category }
        who.put(act.text(heading, T.BODY_STRONG, maxLines = 2))
        val department = ts.depts[expense.deptId]?.name
        val project = ts.projects[expense.projectId]?.name
        // listOfNotNull drops a missing department-or-project entry. The department name wins over
        // the project name when both exist.
        who.put(
            act.text(
                listOfNotNull(
                    if (expense.userId == ts.meId) "You" else ts.name(expense.userId),
                    expense.category,
                    department ?: project,
                    Human.at(expense.created, LocalDateTime.now()),
                ).joinToString(" · "),
                T.SMALL,
                C.mist,
            ),
        )
        inner.put(who, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        inner.put(act.text(Fmt.money(expense.amount, expense.currency), T.BODY_STRONG), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, start = dp(act, 10))
        card.put(inner)
        // Approval names the decider only when someone other than the submitter decided. Any
        // unknown status is shown as its raw text.
        val statusText = when (expense.status) {
            "pending" -> "Waiting for approval"
            "approved" -> "Approved${if (expense.decidedBy != expense.userId) " by ${ts.first(expense.decidedBy)}" else ""}"
            "rejected" -> "Rejected by ${ts.first(expense.decidedBy)}: ${expense.reason}"
            "withdrawn" -> "Withdrawn"
            else -> expense.status
        }
        // The status line is left out on approval cards, where the buttons take its place.
        if (!decide) {
            val color = when (expense.status) {
                "approved" -> C.lamp
                "rejected" -> C.coral
                else -> C.mist
            }
            card.put(act.text(statusText, T.SMALL_STRONG, color), top = dp(act, 6))
        }
        if (decide) {
            val actions = row(act)
            actions.put(
                act.primaryButton("Approve") {
                    call { c -> c.act("expense_decide", mapOf("expense_id" to expense.id, "approve" to true)) }
                },
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                end = dp(act, 8),
            )
            actions.put(
                quietButton(act, "Reject") {
                    // Rejection needs a reason. A blank answer only shows a toast and sends no
                    // request.
                    act.ask("Why reject it?", "No receipt, wrong project…", confirm = "Reject") { reason ->
                        if (reason.isBlank()) act.toast("Add a short reason") else {
                            call { c -> c.act("expense_decide", mapOf("expense_id" to expense.id, "approve" to false, "reason" to reason)) }
                        }
                    }
                },
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            card.put(actions, top = dp(act, 10))
        } else if (expense.status == "pending" && expense.userId == ts.meId) {
            val withdraw = act.text("Withdraw", T.SMALL_STRONG, C.mist)
            withdraw.setPadding(0, dp(act, 8), 0, 0)
            withdraw.setOnClickListener { call { c -> c.act("expense_cancel", mapOf("expense_id" to expense.id)) } }
            card.put(withdraw)
        }
        // The card is wrapped in a column so it gets bottom spacing within the list.
        return col(act).also { it.put(card, bottom = dp(act, 10)) }
    }
}
