/*
 * Builds a scrollable form for a new expense (amount, payee, purpose, category and, inside an org
 * with departments, a department) and stores it on submit. Each field and chip callback writes
 * into the page's mutable fields, which save reads when the button is pressed. With no org, the
 * expense is appended to the local Store. With an org, it is sent through the team client as
 * "expense_add", and the reply's status picks the toast; both paths then pop the page.
 */
package app.helm.ui

import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Categories
import app.helm.core.Expense
import app.helm.data.Store
import app.helm.team.TeamClient

/** Add/submit an expense. */
class ExpenseAddPage(act: MainActivity) : Screen(act) {
    override val title = "Add expense"
    private val content = col(act)
    override val view: ScrollView = scroller(content)

    private var amount = ""
    private var merchant = ""
    private var note = ""
    private var category = "Travel"
    /**
     * Zero stands for no department and is sent as is.
     */
    private var deptId: Long = 0

    init {
        val ts = this.ts
        val org = ts.org
        content.put(act.field("Amount (${org?.currency ?: Store.current.profile.currency})", amount,
            "1200", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) { amount = it })
        content.put(act.field("Paid to", merchant, "Uber, AWS, Taj Hotel…") { merchant = it }, mt = dp(act, 12))
        content.put(act.field("What for", note, "Client visit, team offsite…") { note = it }, mt = dp(act, 12))
        content.put(act.text("Category", T.SMALL_STRONG, color = C.mist), mt = dp(act, 18))
        val catBox = FrameLayout(act)
        // The chips are rebuilt after each pick so that the new category shows as selected; the
        // callback calls drawCats again for this.
        fun drawCats() {
            catBox.removeAllViews()
            catBox.addView(chips(act, Categories.all, category) { category = it; drawCats() })
        }
        drawCats()
        content.put(catBox, mt = dp(act, 8))

        if (org != null) {
            val projects = ts.projectsOf(org.id)
            // Pairs each department of every org project with a "project · department" label; the
            // labels are later used to map a chip back to its id, so the first entry wins when two
            // labels are the same.
            val depts = projects.flatMap { p -> ts.deptsOf(p.id).map { it to "${p.name} · ${it.name}" } }
            if (depts.isNotEmpty()) {
                // Preselects a department only when the user belongs to exactly one; none or
                // several leaves 0, shown as "None".
                deptId = ts.deptsOfUser(org.id, ts.meId).singleOrNull()?.id ?: 0
                content.put(act.text("Department", T.SMALL_STRONG, color = C.mist), mt = dp(act, 18))
                val deptBox = FrameLayout(act)
                fun drawD() {
                    deptBox.removeAllViews()
                    deptBox.addView(chips(act, listOf("None") + depts.map { it.second },
                        depts.firstOrNull { it.first.id == deptId }?.second ?: "None") { lbl ->
                        deptId = depts.firstOrNull { it.second == lbl }?.first?.id ?: 0
                        drawD()
                    })
                }
                drawD()
                content.put(deptBox, mt = dp(act, 8))
            }
        }

        // This only changes the button label; the reply status decides the toast.
        val needsApproval = org != null && !ts.canApprove(org.id)
        content.put(act.primaryButton(if (needsApproval) "Send for approval" else "Save") { save() },
            w = MATCH_PARENT, h = WRAP_CONTENT, mt = dp(act, 24))
    }

    private fun save() {
        // Commas are stripped, so "1,200.50" parses to 1200.5; unparsable, zero or negative input
        // stops here with a toast.
        val amt = amount.replace(",", "").toDoubleOrNull()
        if (amt == null || amt <= 0) { act.toast("Enter the amount"); return }
        val org = ts.org
        if (org == null) {
            Store.update {
                it.copy(expenses = it.expenses + Expense(amount = amt, currency = it.profile.currency, category = category,
                    merchant = merchant.trim(), note = note.trim()))
            }
            act.pop(); return
        }
        call({ c: TeamClient ->
            c.act("expense_add", mapOf("org_id" to org.id, "amount" to amt, "category" to category,
                "merchant" to merchant.trim(), "note" to note.trim(), "dept_id" to deptId))
        }, { r ->
            act.toast(if (r.str("status") == "approved") "Saved" else "Sent for approval")
            act.pop()
        })
    }
}
