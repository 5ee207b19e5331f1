package app.helm

import android.app.Activity
import android.app.KeyguardManager
import app.helm.data.Store
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.screen
import app.helm.phone.settle
import app.helm.phone.visibleText
import app.helm.team.ApiError
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import app.helm.team.TeamState
import app.helm.team.Vault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var app: HelmApplication
    @Before fun setUp() { app = freshApp() }

    private val recoveryCode = Regex("[A-Z2-9]{4}(-[A-Z2-9]{4}){3}")
    private fun onToday(act: MainActivity) = screen(act).any { it is CommandBar }

    @Test
    fun startsFromTheManifestIntoSignIn() {
        val act = launch()
        assertTrue(act.application is HelmApplication)
        assertTrue(visibleText(act).contains("Create your Helm ID"))
    }

    @Test
    fun registersThroughTheSignInScreens() {
        TeamRepo.setServer("https://unreachable.invalid")
        val act = launch()
        press(act, "Server:", long = true)
        field(act, "https://helm.example").setText(serverUrl)
        press(act, "Save")
        settle(0)
        assertTrue(visibleText(act).contains("Server: $serverUrl"))

        press(act, "Create your Helm ID")
        field(act, "Full name").setText("Maya Chen")
        field(act, "Company").setText("Bluefin Labs")
        field(act, "Title").setText("Founder & CEO")
        press(act, "Department head")
        field(act, "Password").setText("correct horse")
        field(act, "Password again").setText("correct horse")
        press(act, "Create Helm ID")
        await("the Helm ID") { visibleText(act).contains("Welcome to Helm") }
        val me = TeamRepo.current.me!!
        assertTrue(visibleText(act).contains(me.helmId))
        assertTrue(visibleText(act).any { recoveryCode.matches(it) })
        assertEquals("leader", me.kind)

        press(act, "Mark I've saved my recovery code as done")
        press(act, "Continue")
        press(act, "ok captain")
        press(act, "Continue")
        field(act, "Goal 1").setText("Close the seed round")
        press(act, "Continue")
        press(act, "Start using Helm")
        await("Today") { onToday(act) }
        with(Store.current.profile) {
            assertEquals("ok captain", wakeWord)
            assertEquals(listOf("Close the seed round"), goals)
            assertEquals("Bluefin Labs", company)
        }
    }

    @Test
    fun signsInWithHelmIdAndPassword() {
        val acct = signUp()
        TeamRepo.signOut()
        await("sign-out") { !TeamRepo.signedIn }
        val act = launch()
        press(act, "I have a Helm ID")
        field(act, "Helm ID").setText(acct.helmId)
        field(act, "Password").setText("correct horse")
        press(act, "Sign in")
        await("sign-in") { TeamRepo.signedIn }
        assertEquals("Maya Chen", TeamRepo.current.me?.name)
    }

    @Test
    fun recoversWithTheRecoveryCodeAndANewPassword() {
        // The account was made on another phone; this one starts empty.
        val acct = TeamClient(serverUrl).register("Maya Chen", "correct horse")
        val act = launch()
        press(act, "I have a Helm ID")
        press(act, "Forgot your password?")
        field(act, "Helm ID").setText(acct.helmId)
        field(act, "Recovery code").setText(acct.recoveryCode)
        field(act, "New password").setText("new horse battery")
        press(act, "Reset password")
        await("the new recovery code") { visibleText(act).contains("Welcome to Helm") }
        val fresh = visibleText(act).single { recoveryCode.matches(it) }
        assertNotEquals(acct.recoveryCode, fresh)
        press(act, "Mark I've saved my recovery code as done")
        press(act, "Continue")
        press(act, "Continue")       // the wake word
        press(act, "Skip for now")   // the goals
        press(act, "Start using Helm")
        await("Today") { onToday(act) }
        // The new password signs in; the old code is spent.
        TeamClient(serverUrl).login(acct.helmId, "new horse battery")
        assertTrue(runCatching { TeamClient(serverUrl).recover(acct.helmId, acct.recoveryCode, "another horse") }.isFailure)
    }

    @Test
    fun signsOutFromTheYouPage() {
        signUp()
        val act = launch()
        press(act, "You and settings")
        press(act, "Sign out")
        press(act, "Sign out")   // the confirmation
        await("the welcome screen") { visibleText(act).contains("Create your Helm ID") }
        assertFalse(TeamRepo.signedIn)
        assertFalse(Store.current.profile.onboarded)
        assertNull(Vault.read("token"))
    }

    @Test
    fun changesPasswordThenSignsOutEverywhere() {
        val acct = signUp()
        val otherPhone = TeamClient(serverUrl).apply { login(acct.helmId, "correct horse") }
        val act = launch()
        press(act, "You and settings")
        press(act, "Change password")
        field(act, "Current password").setText("correct horse")
        press(act, "Next")
        settle(0)
        field(act, "At least 8 characters").setText("new horse battery")
        press(act, "Change")
        await("the change") { ShadowToast.getTextOfLatestToast()?.toString() == "Password changed" }

        press(act, "Sign out on all other phones")
        press(act, "Sign out everywhere")
        await("the welcome screen") { visibleText(act).contains("Create your Helm ID") }
        assertFalse(TeamRepo.signedIn)
        assertEquals("auth", (runCatching { otherPhone.sync() }.exceptionOrNull() as ApiError).code)
        TeamClient(serverUrl).login(acct.helmId, "new horse battery")
    }

    @Test
    fun opensLockedAndUnlocksWithTheDeviceCredential() {
        signUp()
        Store.update { it.copy(profile = it.profile.copy(appLock = true)) }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val act = launch()
        await("the lock") { visibleText(act).contains("Helm is locked") }
        val ask = shadowOf(act).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.intent.action)

        shadowOf(act).callOnActivityResult(ask.requestCode, Activity.RESULT_CANCELED, null)
        await("the lock again") { visibleText(act).contains("Helm is locked") }
        press(act, "Unlock")
        val again = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).callOnActivityResult(again.requestCode, Activity.RESULT_OK, null)
        await("Today") { onToday(act) }
    }

    @Test
    fun teamStateAndKeysSurviveARestart() {
        val acct = signUp()
        val ravi = someone("Ravi Kumar")
        val req = ravi.act("club_request", mapOf("helm_id" to acct.helmId)).long("connection_id")
        TeamRepo.blocking { it.act("club_respond", mapOf("connection_id" to req, "accept" to true)) }
        TeamRepo.onBackground()
        await("the saved team") { Vault.read("team")?.let { TeamState.fromJson(it).connected.isNotEmpty() } == true }

        // A new process: TeamRepo starts again from what the Vault holds.
        TeamRepo::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(null, false)
        TeamRepo.init(app)
        assertTrue(TeamRepo.signedIn)
        assertEquals(acct.helmId, TeamRepo.current.me?.helmId)
        assertEquals("Ravi Kumar", TeamRepo.current.name(TeamRepo.current.connected.single()))
        // The keys came back too: a message sealed to this phone opens after the restart.
        val conv = ravi.directChat(TeamRepo.current.meId)
        ravi.send(conv, "Still on for Friday?")
        TeamRepo.blocking { it.sync() }
        assertEquals("Still on for Friday?", TeamRepo.current.messages[conv]?.last()?.text)
    }
}
