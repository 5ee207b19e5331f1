/*
 * Runs sign-up, sign-in, recovery and the rest of onboarding as one screen whose column is cleared
 * and rebuilt each time the step string changes. Each step's fields write straight into private
 * vars through their callbacks, so typed values survive rebuilds and are read when a button fires.
 * Account calls to TeamRepo return through callbacks. The busy flag blocks repeat submits, and
 * success moves the flow on through go. Sign-up and recovery both lead to the reveal step, then
 * wake word, goals and permissions, and finish marks the profile onboarded, schedules work, syncs
 * and refreshes the activity.
 */
package app.helm.ui

import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.data.Store
import app.helm.reminders.Reminders
import app.helm.team.Background
import app.helm.team.TeamRepo

/** Full-screen sign-up / sign-in / recovery, followed by wake word, goals and permissions. */
class AuthFlow(act: MainActivity) : Screen(act) {
    private val content = col(act)
    /**
     * Every step builder adds its views to content, and this scroll view is what the screen shows,
     * so long forms can scroll.
     */
    override val view: ScrollView = scroller(content, 20)

    /**
     * Any value that is not a named case in build, including "done" set by the reveal step, falls
     * to the else branch and draws the allow step.
     */
    private var step = "welcome"   // welcome | create | reveal | signin | recover | wake | goals | allow
    private var name = ""
    private var company = ""
    private var headline = ""
    private var kind = "Founder or owner"
    /**
     * The create, sign-in and recover steps share this one value, so a password typed on sign-in
     * already fills the "New password" field on recover.
     */
    private var password = ""
    private var password2 = ""
    /**
     * Set from the register result or typed on sign-in or recover, and it prefills the Helm ID
     * field on both of those steps.
     */
    private var helmId = ""
    /**
     * Holds the code from register, or the code typed on recover until a successful reset replaces
     * it with the new one. Both code fields are cleared when the reveal step is left.
     */
    private var recovery = ""
    private var newRecovery = ""
    /**
     * Set before each TeamRepo call and cleared at the start of its callback on success or
     * failure, so taps made while a call is pending are ignored.
     */
    private var busy = false
    /**
     * Must be ticked before the reveal step can be left. A successful reset clears it, so a new
     * code needs a fresh tick.
     */
    private var savedCode = false
    // wake / goals / allow
    private var wake = Store.current.profile.wakeWord
    private var goal1 = ""; private var goal2 = ""; private var goal3 = ""

    /**
     * An existing session skips the account steps and starts at the wake step.
     */
    init { if (TeamRepo.signedIn) step = "wake" } // already signed in; continue onboarding
    /**
     * Names the step that is currently drawn. When it is emptied, the next update must rebuild,
     * even for the same step.
     */
    private var built = ""
    /**
     * Repeated update calls leave the drawn views, and any focus or cursor in them, alone unless
     * the step has changed.
     */
    override fun update() { if (built != step) { built = step; build() } }            // build once per step
    /**
     * Clearing built forces a rebuild even when s equals the current step.
     */
    fun go(s: String) { step = s; built = ""; update() }

    private fun build() {
        content.removeAllViews()
        when (step) {
            "create" -> create()
            "reveal" -> reveal()
            "signin" -> signIn()
            "recover" -> recover()
            "wake" -> wakeStep()
            "goals" -> goalsStep()
            "welcome" -> welcome()
            else -> allowStep()
        }
        // Leaves 40dp of empty space after the last control of every step.
        content.put(View(act), MATCH_PARENT, dp(act, 40))
    }

    // ─── Welcome ───────────────────────────────────────────────────────────
    private fun welcome() {
        content.put(HelmMark(act), dp(act, 104), dp(act, 104), topMargin = dp(act, 24))
        content.put(act.text("Helm", T.READOUT, C.foam), topMargin = dp(act, 24))
        content.put(act.text("A private room for the people who run the business.", T.TITLE), topMargin = dp(act, 8))
        content.put(act.text("Your leadership team, your calendar, approvals and a founders' club, run by voice. Encrypted, invite-only, and on your own server.", T.BODY, C.mist), topMargin = dp(act, 12))
        content.put(act.primaryButton("Create your Helm ID") { go("create") }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 32))
        content.put(quietButton(act, "I have a Helm ID") { go("signin") }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 10))
        val serverLine = act.text("Server: " + TeamRepo.serverUrl().removePrefix("https://"), T.SMALL, C.mist).apply {
            setPadding(0, dp(act, 24), 0, dp(act, 8))
            setOnLongClickListener {         // long-press to change the server
                // After the new server is saved, built is cleared so the welcome step redraws with
                // the new address, and the listener returns true to consume the long-press.
                act.ask("Helm server", "https://helm.example", TeamRepo.serverUrl()) { url ->
                    TeamRepo.setServer(url); built = ""; update()
                }; true
            }
        }
        content.put(serverLine)
    }

    // ─── Create ────────────────────────────────────────────────────────────
    private fun create() {
        content.put(act.text("Create your Helm ID", T.TITLE))
        content.put(act.text("Your Helm ID is how founders and your team find you. No email or phone number needed.", T.BODY, C.mist), topMargin = dp(act, 8))
        content.put(act.field("Full name", name, "Maya Chen", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) { name = it }, topMargin = dp(act, 18))
        content.put(act.field("Company", company, "Bluefin Labs", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) { company = it }, topMargin = dp(act, 12))
        content.put(act.field("Title", headline, "Founder & CEO") { headline = it }, topMargin = dp(act, 12))
        content.put(act.text("I am", T.SMALL_STRONG, C.mist), topMargin = dp(act, 18))
        // draw rebuilds the chip row on each pick, so the highlighted chip always matches kind.
        val k = FrameLayout(act); fun draw() { k.removeAllViews(); k.addView(chips(act, listOf("Founder or owner", "Department head", "Personal assistant"), kind) { kind = it; draw() }) }; draw()
        content.put(k, topMargin = dp(act, 8))
        content.put(act.field("Password", password, "At least 8 characters", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { password = it }, topMargin = dp(act, 18))
        content.put(act.field("Password again", password2, "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { password2 = it }, topMargin = dp(act, 12))
        content.put(act.primaryButton("Create Helm ID") { doCreate() }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 24))
        back("welcome")
    }

    private fun doCreate() {
        if (busy) return
        // Checks run in order and stop at the first failure: a trimmed name of at least 2
        // characters, a password of at least 8 characters without trimming, then a matching
        // repeat.
        if (name.trim().length < 2) { act.toast("Enter your full name"); return }
        if (password.length < 8) { act.toast("Use a password of at least 8 characters"); return }
        if (password != password2) { act.toast("The passwords don't match"); return }
        busy = true
        // Maps the chip label to a role sent to the server, for example "Department head" to
        // "leader". Any other label, including the default, becomes "founder".
        val role = when (kind) { "Department head" -> "leader"; "Personal assistant" -> "assistant"; else -> "founder" }
        TeamRepo.register(name.trim(), password, company.trim(), headline.trim(), role) { r ->
            busy = false
            r.onSuccess { acc ->
                helmId = acc.helmId; recovery = acc.recoveryCode
                // The profile stores the chip label in kind, not the role string sent to register.
                Store.update { s -> s.copy(profile = s.profile.copy(name = name.trim(), company = company.trim(), kind = kind)) }
                go("reveal")
            }
            r.onFailure { act.toast(TeamRepo.friendly(it)) }
        }
    }

    // ─── Reveal Helm ID + RECOVERY CODE ───────────────────────────────────
    private fun reveal() {
        content.put(act.text("Welcome to Helm", T.TITLE))
        content.put(act.text("Your Helm ID", T.SMALL_STRONG, C.mist), topMargin = dp(act, 20))
        // Falls back to the signed-in account's ID when helmId is blank, and to an empty string if
        // there is no account.
        val idShown = helmId.ifBlank { TeamRepo.current.me?.helmId ?: "" }
        content.put(act.text(idShown, T.READOUT_S, C.lamp).apply { setTextIsSelectable(true) }, topMargin = dp(act, 4))
        content.put(act.text("Share it with founders and your team so they can add you.", T.SMALL, C.mist), topMargin = dp(act, 4))
        // After a reset, newRecovery holds the new code. After sign-up it is blank, so the code
        // from register is shown.
        val code = newRecovery.ifBlank { recovery }
        content.put(card(act).apply {
            background = rounded(C.hull, dpf(act, 18), C.lamp, dp(act, 1))
            put(act.text("Recovery code", T.SMALL_STRONG, C.lamp))
            put(act.text(code, T.READOUT_S).apply { setTextIsSelectable(true) }, topMargin = dp(act, 6))
            put(act.text("If you forget your password, this code is the only way back in. Write it down and keep it somewhere safe. Helm will not show it again.", T.SMALL), topMargin = dp(act, 8))
            put(quietButton(act, "Copy code") { copyText(act, "Recovery code", code) }, WRAP_CONTENT, WRAP_CONTENT, topMargin = dp(act, 10))
        }, topMargin = dp(act, 20))
        // Ticking flips savedCode without a rebuild, because the step does not change.
        content.put(act.listRow("I've saved my recovery code", "", CheckDot(act, savedCode, "I've saved my recovery code") { savedCode = !savedCode }), topMargin = dp(act, 8))
        content.put(act.primaryButton("Continue") {
            if (!savedCode) { act.toast("Please save your recovery code first"); return@primaryButton }
            // Both codes are cleared before moving on. For an already onboarded profile, "done"
            // draws the allow step and finish then runs at once.
            recovery = ""; newRecovery = ""
            go(if (Store.current.profile.onboarded) "done" else "wake")
            if (Store.current.profile.onboarded) finish()
        }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 16))
    }

    // ─── Sign in ───────────────────────────────────────────────────────────
    private fun signIn() {
        content.put(act.text("Sign in", T.TITLE))
        content.put(act.text("Signing in on a new phone creates new encryption keys. Chats from your old phone can't be read here, which keeps them private.", T.SMALL, C.mist), topMargin = dp(act, 8))
        content.put(act.field("Helm ID", helmId, "HLM-XXXX-XXXX", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) { helmId = it }, topMargin = dp(act, 18))
        content.put(act.field("Password", password, "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { password = it }, topMargin = dp(act, 12))
        content.put(act.primaryButton("Sign in") {
            if (busy) return@primaryButton; busy = true
            // The Helm ID is trimmed but the password is sent exactly as typed.
            TeamRepo.login(helmId.trim(), password) { r -> busy = false
                r.onSuccess { afterSignIn() }
                r.onFailure { act.toast(TeamRepo.friendly(it)) }
            }
        }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 20))
        // Jumps to recover, and the Helm ID and password already typed carry over into its fields.
        content.put(act.text("Forgot your password? Use your recovery code", T.SMALL_STRONG, C.lamp).apply { setPadding(0, dp(act, 16), 0, dp(act, 8)); setOnClickListener { go("recover") } })
        back("welcome")
    }

    // ─── Recover with the RECOVERY CODE ───────────────────────────────────
    private fun recover() {
        content.put(act.text("Recover your account", T.TITLE))
        content.put(act.field("Helm ID", helmId, "HLM-XXXX-XXXX", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) { helmId = it }, topMargin = dp(act, 18))
        content.put(act.field("Recovery code", recovery, "XXXX-XXXX-XXXX-XXXX", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) { recovery = it }, topMargin = dp(act, 12))
        content.put(act.field("New password", password, "At least 8 characters", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { password = it }, topMargin = dp(act, 12))
        content.put(act.primaryButton("Reset password") {
            if (busy) return@primaryButton; busy = true
            TeamRepo.recover(helmId.trim(), recovery.trim(), password) { r -> busy = false
                // The success value is the new recovery code. It is stored in both code fields and
                // savedCode is cleared, so reveal shows it and asks for a fresh confirmation.
                r.onSuccess { code -> newRecovery = code; recovery = code; savedCode = false; go("reveal") }
                r.onFailure { act.toast(TeamRepo.friendly(it)) }
            }
        }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 20))
        content.put(act.text("Your old recovery code stops working; you'll get a new one.", T.SMALL, C.mist), topMargin = dp(act, 10))
        // Back returns to sign-in, not welcome.
        back("signin")
    }

    private fun afterSignIn() {
        // Fill the local profile from the signed-in person, then continue onboarding.
        val me = TeamRepo.current.me
        // Copies only name and company. A missing account or a null field keeps the value the
        // profile already had.
        Store.update { s -> s.copy(profile = s.profile.copy(name = me?.name ?: s.profile.name, company = me?.company ?: s.profile.company)) }
        // A profile already onboarded on this device closes the flow at once, skipping the wake,
        // goals and allow steps.
        if (Store.current.profile.onboarded) finish() else go("wake")
    }

    // ─── Wake word + goals + permissions finish onboarding ────────────────
    private fun wakeStep() {
        content.put(act.text("Pick your wake word", T.TITLE))
        content.put(act.text("It's yours alone. Say it before a command, like “$wake, message Sam the client signed”.", T.BODY, C.mist), topMargin = dp(act, 10))
        val wakeField = act.field("Wake word", wake, "hey helm") { wake = it }
        content.put(wakeField, topMargin = dp(act, 18))
        val sug = FrameLayout(act)
        fun drawSug() {
            sug.removeAllViews()
            val options = listOf("hey helm", "ok captain", "hey friday", "hello boss")
            // The highlighted chip comes from the trimmed, lowercased wake value, so typing "Hey
            // Helm " still matches "hey helm" once the chips redraw.
            sug.addView(chips(act, options, wake.trim().lowercase()) {
                // The chosen word is also written into the field's input, read as child 1 of the
                // view act.field returned, so the text box and the chips agree.
                wake = it; (wakeField.getChildAt(1) as EditText).setText(it); drawSug()
            })
        }
        drawSug()
        content.put(sug, topMargin = dp(act, 12))
        content.put(act.text("Two distinct words work best. You can test and change it any time in You.", T.SMALL, C.mist), topMargin = dp(act, 10))
        content.put(act.primaryButton("Continue") {
            // Saved trimmed and lowercased, for example "  OK Captain " becomes "ok captain". A
            // blank entry falls back to "hey helm".
            Store.update { s -> s.copy(profile = s.profile.copy(wakeWord = wake.trim().lowercase().ifBlank { "hey helm" })) }
            go("goals")
        }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 24))
    }

    private fun goalsStep() {
        content.put(act.text("What matters this quarter?", T.TITLE))
        content.put(act.text("Up to three goals. When Helm suggests what to do next, work on these ranks higher.", T.BODY, C.mist), topMargin = dp(act, 10))
        content.put(act.field("Goal 1", goal1, "Close the seed round") { goal1 = it }, topMargin = dp(act, 18))
        content.put(act.field("Goal 2", goal2, "Ship the v2 onboarding") { goal2 = it }, topMargin = dp(act, 12))
        content.put(act.field("Goal 3", goal3, "Hire two engineers") { goal3 = it }, topMargin = dp(act, 12))
        content.put(act.primaryButton("Continue") { go("allow") }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 24))
        // Skipping keeps any goals already typed, so finish still saves them.
        content.put(quietButton(act, "Skip for now") { go("allow") }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 8))
    }

    private fun allowStep() {
        content.put(act.text("Allow and start", T.TITLE))
        content.put(act.text("Helm needs the microphone to hear you, and notifications for messages, approvals, meetings and reminders.", T.BODY, C.mist), topMargin = dp(act, 10))
        // Asking for permissions is optional, because "Start using Helm" finishes whether or not
        // they were granted.
        content.put(quietButton(act, "Allow microphone and notifications") { act.requestStartupPermissions() }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 16))
        content.put(act.primaryButton("Start using Helm") { finish() }, MATCH_PARENT, WRAP_CONTENT, topMargin = dp(act, 16))
    }

    private fun finish() {
        // Goals are trimmed and blanks dropped, for example ("Close round", " ", "") becomes
        // ["Close round"]. If all three are blank, the stored goals are kept.
        Store.update { s -> s.copy(profile = s.profile.copy(onboarded = true, goals = listOf(goal1, goal2, goal3).map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { s.profile.goals })) }
        // The profile is marked onboarded before reminders and background work are scheduled, a
        // sync starts, and the activity is asked to refresh.
        Reminders.scheduleBrief(act)
        Background.schedule(act)
        TeamRepo.syncNow()
        act.refresh()
    }

    /**
     * Adds a tappable "Back" label that jumps to the given step through go.
     */
    private fun back(to: String) {
        content.put(act.text("Back", T.BODY_STRONG, C.mist).apply {
            setPadding(dp(act, 12), dp(act, 12), dp(act, 12), dp(act, 12)); background = pressable(null, dpf(act, 8)); setOnClickListener { go(to) }
        }, WRAP_CONTENT, WRAP_CONTENT, topMargin = dp(act, 12))
    }
}
