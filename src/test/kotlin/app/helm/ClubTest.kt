/*
 * Drives the Club tab of a Robolectric-built MainActivity against the shared team server, with
 * extra TeamClient accounts from someone() acting as the other people. Each test starts from
 * freshApp() and a signed-up account, so TeamRepo.current holds this phone's view. The other
 * clients see a change only after their own sync(), so each check on their side follows one. Steps
 * that wait on server replies go through await or tap, which run the main looper until a condition
 * holds.
 */
package app.helm

import android.content.Intent
import android.os.Looper
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.visibleText
import app.helm.team.TeamClient
import app.helm.team.TeamNotifier
import app.helm.team.TeamRepo
import app.helm.ui.PersonPage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClubTest {
    @Before fun setUp() { freshApp(); signUp() }

    /**
     * Throws if no profile is loaded; setUp signs up before any test calls it.
     */
    private fun myHelmId() = TeamRepo.current.me!!.helmId
    private fun TeamClient.me() = state.meId
    /**
     * Null while the phone has no connection row with that client, so an await on it keeps polling
     * instead of failing.
     */
    private fun status(p: TeamClient) = TeamRepo.current.connectionWith(p.me())?.status

    @Test
    fun requestsByHelmIdAndAnswersRequests() {
        val ravi = someone("Ravi Kumar"); val lena = someone("Lena Park"); val omar = someone("Omar Haddad")
        val act = launch()
        press(act, "Club")
        press(act, "Connect by Helm ID")
        field(act, "Helm ID").setText(ravi.state.me!!.helmId)
        press(act, "Find")
        // The note field appears only after the lookup returns, so field() is retried until it
        // stops throwing.
        await("the card") { runCatching { field(act, "Add a note") }.isSuccess }
        field(act, "Add a note").setText("Met at the founders dinner")
        press(act, "Send request")
        await("sent") { status(ravi) == "pending" }
        ravi.sync()
        assertEquals("Met at the founders dinner", ravi.state.incomingRequests.single().note)

        // A request made from another client reaches the phone only after syncMe pulls it, and
        // only then can Accept show.
        lena.act("club_request", mapOf("helm_id" to myHelmId()))
        syncMe()
        tap(act, "Accept")
        await("accepted") { status(lena) == "accepted" }
        lena.sync()
        assertTrue(TeamRepo.current.meId in lena.state.connected)

        omar.act("club_request", mapOf("helm_id" to myHelmId()))
        syncMe()
        tap(act, "Decline")
        await("declined") { status(omar) == "declined" }
        omar.sync()
        assertEquals("declined", omar.state.connectionWith(TeamRepo.current.meId)?.status)
    }

    @Test
    fun personPageIntroducesAndRemovesAConnection() {
        val ravi = someone("Ravi Kumar"); val lena = someone("Lena Park")
        connect(ravi); connect(lena)
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = phone.get()
        press(act, "Club")
        tap(act, "Ravi Kumar")
        await("profile") { act.stackTop() is PersonPage }
        assertTrue(visibleText(act).contains(ravi.state.me!!.helmId))
        // A notification that opens the Club tab puts the tab back in place of the page.
        phone.newIntent(Intent(act, MainActivity::class.java).putExtra(TeamNotifier.EXTRA_OPEN, "club"))
        // idleFor advances the main looper's clock and runs anything posted up to 400 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // A null stackTop means no page is stacked over the tabs.
        assertTrue(act.stackTop() == null && visibleText(act).contains("(Connect by Helm ID)"))
        tap(act, "Ravi Kumar")
        await("profile") { act.stackTop() is PersonPage }

        press(act, "Introduce to a connection")
        tap(act, "Lena Park")
        field(act, "Both building in fintech; worth a coffee").setText("Both in fintech")
        press(act, "Introduce")
        // The introduction is a connection between the two other clients, so the ravi client must
        // sync on each poll.
        await("introduced") { ravi.sync(); ravi.state.connectionWith(lena.me()) != null }
        val intro = ravi.state.connectionWith(lena.me())!!
        // introducedBy holds this phone's own user id, and the note is the text typed in the
        // dialog.
        assertEquals(listOf("pending", TeamRepo.current.meId, "Both in fintech"), listOf(intro.status, intro.introducedBy, intro.note))

        press(act, "Remove connection")
        press(act, "Remove")
        // Both must hold: the stored status and an empty page stack.
        await("removed") { status(ravi) == "removed" && act.stackTop() == null }
        ravi.sync()
        assertEquals("removed", ravi.state.connectionWith(TeamRepo.current.meId)?.status)
    }
}
