/*
 * Checks the You and settings page against both stores. Profile edits must reach TeamRepo and
 * Store, and a screen setting must change the window flag at once and be written to helm.json.
 * Notifications sent by another account are listed, marked seen both locally and on the server,
 * and open the Club tab.
 */
package app.helm

import android.view.WindowManager
import app.helm.data.Store
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.visibleText
import app.helm.team.Api
import app.helm.team.TeamRepo
import app.helm.ui.YouPage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YouTest {
    private lateinit var app: HelmApplication
    @Before fun setUp() { app = freshApp() }

    /**
     * Infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit is set on the
     * activity window.
     */
    private fun secure(act: MainActivity) = act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun editsTheProfile() {
        signUp()
        val act = launch()
        press(act, "You and settings")
        press(act, "Edit profile")
        // The surrounding spaces are trimmed on save, so the stored and shown name is "Maya R.
        // Chen".
        field(act, "Name").setText(" Maya R. Chen ")
        field(act, "Headline").setText("Founder & CEO")
        field(act, "City").setText("Bengaluru")
        press(act, "Save")
        await("back on You") { act.stackTop() is YouPage && visibleText(act).contains("Maya R. Chen") }
        assertEquals("Founder & CEO", TeamRepo.current.me?.headline)
        assertEquals("Bengaluru", TeamRepo.current.me?.city)
        assertEquals("Maya R. Chen", Store.current.profile.name)
        // The headline is shown with the account's company after a middle dot.
        assertTrue(visibleText(act).contains("Founder & CEO · Bluefin Labs"))
    }

    @Test
    fun settingsAreKeptAndTakeEffect() {
        signUp()
        val act = launch()
        // Right after sign-up the screen is secure by default.
        assertTrue(secure(act))
        press(act, "You and settings")
        press(act, "Hide in recent apps")
        assertFalse(Store.current.profile.secureScreen)
        assertFalse(secure(act))
        // The file is written after the toggle, so its content is waited for rather than read at
        // once.
        await("the saved setting") { File(app.filesDir, "helm.json").readText().contains("\"secureScreen\":false") }
    }

    @Test
    fun notificationsListOpenAndMarkSeen() {
        val acct = signUp()
        // Another account sends a club request to this account's Helm ID, which arrives as an
        // unseen notification.
        someone("Ravi Kumar").act("club_request", mapOf("helm_id" to acct.helmId))
        val act = launch()
        await("the notification") { TeamRepo.current.unseenNotifs.isNotEmpty() }
        press(act, "Notifications")
        assertTrue(visibleText(act).contains("Ravi Kumar wants to connect"))
        // Opening the list marks everything seen locally at once, but the server catches up later,
        // so a fresh sync is waited on.
        assertTrue(TeamRepo.current.unseenNotifs.isEmpty())
        await("seen on the server") {
            Api(serverUrl, TeamRepo.client.token()).call("sync").objs("notifications").all { it.bool("seen") }
        }
        press(act, "Ravi Kumar wants to connect")
        await("the Club tab") { visibleText(act).contains("Only people you accept can message you. Share your ID with founders you trust.") }
    }
}
