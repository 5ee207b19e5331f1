/*
 * Exercises team tasks, organisation expense claims, the phone-only ledger, spend reports and the
 * CSV export provider through MainActivity under Robolectric. Team data lives on the shared server
 * and reaches the phone through TeamRepo. Expenses kept without an organisation live in Store, and
 * the tests check both places to tell which path a screen took. Other people are TeamClient
 * accounts that write through act() calls, and orgOf builds their organisation first. Waits go
 * through await, so queued main-thread work and server replies settle before each assertion.
 */
package app.helm

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import app.helm.data.Assistant
import app.helm.data.Store
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.visibleText
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * Kept so tests can reach the contentResolver and cacheDir of the current test's Application.
     */
    private lateinit var app: HelmApplication

    @Before fun setUp() { app = freshApp() }

    /**
     * visibleText is a collection, so this matches one whole piece of visible text, not a
     * substring.
     */
    private fun shows(act: MainActivity, text: String) = visibleText(act).contains(text)

    /**
     * Adds a claim as [by] and returns the new expense id that the server sends back under
     * expense_id.
     */
    private fun expense(by: TeamClient, org: Long, amount: Int, category: String, merchant: String) =
        by.act("expense_add", mapOf("org_id" to org, "amount" to amount, "category" to category, "merchant" to merchant))
            .long("expense_id")

    @Test
    fun givesMarksDoneAndDeletesTeamTasks() {
        signUp()
        val ravi = someone("Ravi Kumar")
        // The phone's own client owns the org, and the ravi client joins it as a member.
        val org = orgOf(TeamRepo.client, ravi)
        ravi.act("task_save", mapOf("title" to "Send the deck", "assignee_id" to TeamRepo.current.meId, "org_id" to org))
        // Pulls the task assigned by ravi, so the Tasks count is already 1 when the screen opens.
        TeamRepo.client.sync()
        val act = launch()
        press(act, "Team")
        press(act, "Ravi Kumar")
        press(act, "Assign a task")
        field(act, "Send the Q3 numbers").setText("Book the offsite")
        press(act, "Assign")
        // The ravi client must sync on each poll, because until then only the server knows about
        // the new task.
        await("the task on Ravi's list") { ravi.sync(); ravi.state.myTasks().any { it.title == "Book the offsite" } }

        act.onBackPressed()
        // The label carries the open count: only the task from ravi is assigned to this user.
        press(act, "Tasks, 1")
        assertTrue(visibleText(act).containsAll(listOf("Send the deck", "From Ravi")))
        press(act, "Mark Send the deck as done")
        // single() fails if the task just assigned to ravi also showed up on this user's own list.
        await("done") { TeamRepo.current.myTasks().single().done }

        press(act, "I assigned")
        assertTrue(shows(act, "Book the offsite") && visibleText(act).any { it.startsWith("For Ravi · Due ") })
        press(act, "Book the offsite")
        press(act, "Delete")
        // The task must be gone from both the repo and the screen.
        await("deleted") { TeamRepo.current.tasksISet().isEmpty() && !shows(act, "Book the offsite") }
        ravi.sync()
        // The deleted task has left ravi's list as well.
        assertTrue(ravi.state.myTasks().isEmpty())
        // The task ravi set reads as done from his side, so marking it done on this phone reached
        // the server.
        assertTrue(ravi.state.tasksISet().single().done)
    }

    @Test
    fun sendsWithdrawsApprovesAndRejectsExpenses() {
        signUp("Maya Chen")
        val ravi = someone("Ravi Kumar")
        val sara = someone("Sara Iyer")
        // The ravi client owns this org, so the phone starts as a plain member with no approval
        // rights.
        val org = orgOf(ravi, TeamRepo.client, sara)
        val act = launch()
        press(act, "Team")
        press(act, "Expenses")
        press(act, "Add expense")
        // The grouping comma is accepted, and the stored amount checked below is 1200.0.
        field(act, "Amount (INR)").setText("1,200")
        field(act, "Paid to").setText("Uber")
        field(act, "What for").setText("Client visit")
        press(act, "Send for approval")
        await("the claim") { shows(act, "Waiting for approval") }
        assertEquals("Sent for approval", ShadowToast.getTextOfLatestToast())
        assertEquals(1200.0, TeamRepo.current.expenses.values.single().amount, 0.0)
        press(act, "Withdraw")
        await("withdrawn") { shows(act, "Withdrawn") }

        // Ravi lets Maya approve; Sara sends two claims.
        ravi.act("org_member_update", mapOf("member_id" to
            ravi.state.members.values.single { it.userId == TeamRepo.current.meId }.id, "can_approve" to true))
        // Two claims from sara give the Approve step one and the Reject step the other.
        expense(sara, org, 800, "Food", "Cafe")
        expense(sara, org, 300, "Office", "Stationers")
        // This sync goes through the repo without blocking, and the open screen catches up inside
        // the await.
        TeamRepo.syncNow()
        await("the approvals") { shows(act, "To approve") && shows(act, "Stationers") }
        // Sorting the statuses makes the check independent of which claim the first Approve button
        // acted on.
        fun saras() = TeamRepo.current.expenses.values.filter { it.userId == sara.state.meId }.map { it.status }.sorted()
        press(act, "Approve")
        await("one approved") { saras() == listOf("approved", "pending") }
        // The first Reject opens a reason dialog, and the second one confirms it with the typed
        // reason.
        press(act, "Reject")
        field(act, "No receipt, wrong project…").setText("No receipt")
        press(act, "Reject")
        await("one rejected") { saras() == listOf("approved", "rejected") }
        // The All filter also lists decided claims, showing the rejecting user's name and reason.
        press(act, "All")
        assertTrue(shows(act, "Rejected by Maya: No receipt"))
        sara.sync()
        assertEquals(listOf("approved", "rejected"), sara.state.expenses.values.map { it.status }.sorted())
    }

    @Test
    fun keepsAPhoneOnlyLedgerWithoutAnOrganisation() {
        // With no organisation, expenses stay in Store and TeamRepo's expenses stay empty.
        signUp()
        val act = launch()
        press(act, "Expenses")
        assertTrue(shows(act, "Personal expenses"))
        press(act, "Add expense")
        // Saving with no amount is refused with a toast.
        press(act, "Save")
        assertEquals("Enter the amount", ShadowToast.getTextOfLatestToast())
        field(act, "Amount (INR)").setText("450")
        field(act, "Paid to").setText("Chai Point")
        press(act, "Save")
        await("the ledger") { shows(act, "Chai Point") }
        assertTrue(shows(act, "₹450"))
        assertEquals(450.0, Store.current.expenses.single().amount, 0.0)
        assertTrue(TeamRepo.current.expenses.isEmpty())
        // The open report takes in an expense said meanwhile.
        act.onBackPressed()
        press(act, "Reports")
        assertTrue(shows(act, "₹450"))
        // The expense is added through Assistant while the report is open, and 450 + 300 must show
        // as ₹750 without reopening the report.
        Assistant.handle("add expense 300 rupees parking")
        await("the report to take it in") { shows(act, "₹750") }
    }

    @Test
    fun reportsSpendByPeriodCategoryAndPersonAndSharesTheCsv() {
        signUp("Maya Chen")
        val ravi = someone("Ravi Kumar")
        val org = orgOf(TeamRepo.client, ravi)
        // Expected totals: this user has 1200 + 300 = 1500, ravi has 500 once approved, making
        // 2000 in all; Travel is 1200 + 500 = 1700 and Food is 300.
        expense(TeamRepo.client, org, 1200, "Travel", "Uber")
        expense(TeamRepo.client, org, 300, "Food", "Cafe, \"Blue\"")
        // This phone approves ravi's claim, so it counts among the Approved totals.
        TeamRepo.client.act("expense_decide", mapOf("expense_id" to expense(ravi, org, 500, "Travel", "Ola"), "approve" to true))
        val act = launch()
        press(act, "Reports")
        assertTrue(visibleText(act).containsAll(listOf("Approved", "₹2,000", "By category", "Travel", "₹1,700", "Food", "₹300",
            "By person", "Maya Chen", "₹1,500", "Ravi Kumar", "₹500")))
        press(act, "Last month")
        // None of these claims falls in last month, so no category breakdown or total shows.
        assertTrue(shows(act, "Spend") && !shows(act, "By category") && !shows(act, "₹2,000"))
        press(act, "This month")

        press(act, "Export CSV")
        // The export opens a chooser, and the intent that carries the file is wrapped inside it.
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        // The read grant lets the chosen app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://app.helm.exports/Helm-report-${LocalDate.now()}.csv", uri.toString())
        // dropLast(1) removes the empty string left after the final newline.
        val csv = app.contentResolver.openInputStream(uri)!!.reader().readText().lines().dropLast(1)
        assertEquals("date,person,project,department,category,merchant,note,amount,currency,status", csv[0])
        // One header line plus three claims.
        assertEquals(4, csv.size)
        // Every text field is quoted and inner quotes are doubled, so a merchant containing a
        // comma and quotes stays one field; the note field is empty.
        assertTrue(csv.any { it.endsWith("\"Food\",\"Cafe, \"\"Blue\"\"\",\"\",300.00,INR,approved") })
        assertTrue(csv.any { it.contains("\"Ravi Kumar\"") && it.endsWith("500.00,INR,approved") })
    }

    @Test
    fun exportProviderServesOnlyFilesInsideTheExportsFolder() {
        // Sets up one file to serve plus two outside the exports folder: one in a sibling folder
        // whose name starts with exports, and one in the cache root.
        val exports = File(app.cacheDir, "exports").apply { mkdirs() }
        File(exports, "a.csv").writeText("x,y\n")
        File(app.cacheDir, "exports2").apply { mkdirs() }.resolve("b.csv").writeText("secret")
        File(app.cacheDir, "c.csv").writeText("secret")
        val ok = ExportProvider.uriFor(File(exports, "a.csv"))
        app.contentResolver.query(ok, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("a.csv", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // SIZE is the byte length of "x,y\n", which is four.
            assertEquals(4L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("x,y\n", app.contentResolver.openInputStream(ok)!!.reader().readText())
        assertEquals("text/csv", app.contentResolver.getType(ok))
        // %2F decodes to a slash, so the first two paths try to climb out of exports, and the
        // third names no file; each must throw FileNotFoundException.
        for (bad in listOf("..%2Fc.csv", "..%2Fexports2%2Fb.csv", "missing.csv")) {
            assertThrows(bad, FileNotFoundException::class.java) {
                app.contentResolver.openInputStream(Uri.parse("content://app.helm.exports/$bad"))
            }
        }
    }
}
