/*
 * Builds the "You" settings screen in two parts. The static wake-word and goals sections are built
 * once in init. The dynamic part in dyn (identity, voice, alerts, privacy, account) is rebuilt by
 * update() whenever its inputs change. Every setting is written through Store.update with a copied
 * profile, and some toggles then trigger a follow-up call, such as starting the wake service,
 * rescheduling the brief or reapplying the secure flag. The wake-word test pauses WakeWordService
 * while a SpeechCapture listens, and resumes it when the capture ends, cannot be created, or is
 * stopped by a second tap.
 */
package app.helm.ui

import android.app.KeyguardManager
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.data.Store
import app.helm.team.Background
import app.helm.team.TeamRepo
import app.helm.voice.Callbacks
import app.helm.voice.SpeechCapture
import app.helm.voice.SpeechCaptureFactory
import app.helm.voice.VoiceBus
import app.helm.voice.VoskModel
import app.helm.voice.WakeWordService
import app.helm.core.WakeMatcher
import app.helm.reminders.Reminders
import kotlinx.coroutines.launch

class YouPage(act: MainActivity) : Screen(act) {
    override val title = "You"
    private val content = act.col()
    override val view: ScrollView = scroller(content)

    /**
     * The running test capture, or null when idle; test() treats a non-null value as "a test is
     * running", so a second tap on Test it stops it.
     */
    private var tester: SpeechCapture? = null
    /**
     * Editing buffer, seeded from the profile once at construction; each field edit writes it, but
     * it reaches the store only when Save is pressed, and test() checks speech against this
     * unsaved value.
     */
    private var wake = Store.current.profile.wakeWord
    /**
     * Joined with "; " so the field shows the goals in the same format the Save goals button
     * splits on.
     */
    private var goals = Store.current.profile.goals.joinToString("; ")
    private val testLine = act.text("", T.SMALL)

    /**
     * Put first into content, so the rebuilt sections always sit above the static wake word and
     * focus sections.
     */
    private val dyn: LinearLayout = act.col()
    /**
     * Key of the state dyn was last built for; it starts empty, so the first update() always
     * builds the section.
     */
    private var sig = ""

    init {
        content.put(dyn)

        content.put(act.sectionTitle("Wake word"))
        content.put(act.field("Your wake word", wake, "hey helm") { wake = it })
        content.put(act.text("Two short, distinct words work best, like “hey helm”, “ok captain” or “hey friday”.",
            T.SMALL, C.mist), top = act.dp(6))
        val row = act.row()
        row.put(act.primaryButton("Save") {
            // Trimmed, lowercased, and replaced by "hey helm" when blank; for example "  Hey
            // Friday " is saved as "hey friday".
            val w = wake.trim().lowercase().ifBlank { "hey helm" }
            Store.update { it.copy(profile = it.profile.copy(wakeWord = w)) }
            testLine.text = "Saved. Say “$w” to wake Helm."
        }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, right = act.dp(8))
        row.put(act.quietButton("Test it") { test() },
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        content.put(row, top = act.dp(12))
        content.put(testLine, top = act.dp(8))

        content.put(act.sectionTitle("Focus"))
        content.put(act.field("This quarter's goals (separate with ;)", goals, "Close seed round; Launch v2; Hire 2 engineers") { goals = it })
        content.put(act.quietButton("Save goals") {
            // Split on ';', trimmed, and blank entries dropped: "Close round; ; Launch v2;"
            // becomes ["Close round", "Launch v2"].
            Store.update { s -> s.copy(profile = s.profile.copy(goals = goals.split(';').map { g -> g.trim() }.filter { g -> g.isNotBlank() })) }
            act.toast("Goals saved")
        }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = act.dp(10))
        content.put(act.text("Suggestions rank work that mentions these goals higher.",
            T.SMALL, C.mist), top = act.dp(6))
    }

    override fun update() {
        val p = Store.current.profile
        val v = VoiceBus.state.value
        val m = ts
        val mdl = VoskModel.status.value
        // Read on every update, so setting a screen lock outside the app changes the key and
        // rebuilds the Lock Helm row as enabled.
        val deviceSecure = act.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure
        // The key folds in everything the dynamic section reads, so update() rebuilds it only when
        // the profile, own identity, wake service state, model status or screen lock changed;
        // anything new shown below must be added here too, or it goes stale.
        val key = "${p.hashCode()}|${m.me?.hashCode()}|${v.wakeServiceRunning}|$mdl|$deviceSecure"
        if (key == sig) return
        sig = key
        // The old rows are cleared first; otherwise each rebuild would append a second copy of
        // every section.
        dyn.removeAllViews()

        // Identity: how others see you.
        val me = m.me
        val idRow = act.row()
        idRow.put(Avatar(act, me?.initials ?: "Y", 56),
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, right = act.dp(14))
        val idTxt = act.col()
        idTxt.put(act.text(me?.name ?: p.name.ifBlank { "You" }, T.TITLE))
        // Blank headline or company counts as missing; with both missing the subtitle is an empty
        // string.
        val sub = listOfNotNull(me?.headline?.ifBlank { null }, me?.company?.ifBlank { null }).joinToString(" · ")
        idTxt.put(act.text(sub, T.SMALL, C.mist))
        idTxt.put(act.text(me?.helmId ?: "", T.SMALL_STRONG, C.lamp).apply {
            // The Helm ID is copied only when an identity is present; otherwise the empty label
            // does nothing on tap.
            setOnClickListener { if (me != null) act.copyText("Helm ID", me.helmId) }
        })
        idRow.put(idTxt, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        dyn.put(idRow)
        dyn.put(act.quietButton("Edit profile") { act.push(ProfileEditPage(act)) },
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = act.dp(12))

        dyn.put(act.sectionTitle("Voice"))
        // Downloading progress is treated as a fraction, so 0.42 shows as "42%".
        val wakeBlurb = when (mdl) {
            VoskModel.Status.Ready -> if (v.wakeServiceRunning) "On. A small notification shows while Helm listens." else "Off. Turn on to wake Helm hands-free."
            VoskModel.Status.Missing -> "Needs the offline voice model (36 MB, one time)."
            is VoskModel.Status.Downloading -> "Downloading voice model… ${(mdl.progress * 100).toInt()}%"
            is VoskModel.Status.Failed -> "Download failed: ${mdl.reason}"
        }
        // The switch shows on only when the profile flag is set and the service is actually
        // running, and it is enabled only when the model is Ready. Turning on saves the flag and
        // starts the service only inside the requestMic callback.
        dyn.put(act.listRow("Listen for “${p.wakeWord}”", wakeBlurb, trailing =
            act.toggle(p.wakeWordEnabled && v.wakeServiceRunning, mdl == VoskModel.Status.Ready, "Listen for the wake word") { on ->
                if (!on) { WakeWordService.stop(act); Store.update { s -> s.copy(profile = s.profile.copy(wakeWordEnabled = false)) } }
                else act.requestMic {
                    Store.update { s -> s.copy(profile = s.profile.copy(wakeWordEnabled = true)) }
                    WakeWordService.start(act)
                }
            }))
        // The download button appears only for Missing or Failed, so it is hidden while a download
        // runs or once the model is ready; the download runs in a launched coroutine, not on the
        // click handler.
        if (mdl == VoskModel.Status.Missing || mdl is VoskModel.Status.Failed) {
            dyn.put(act.quietButton("Download voice model") { bg.launch { VoskModel.download(act) } },
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dyn.put(act.listRow("Speak replies", "Read answers aloud after spoken commands",
            trailing = act.toggle(p.speakReplies, label = "Speak replies") { on ->
                Store.update { s -> s.copy(profile = s.profile.copy(speakReplies = on)) }
            }))

        // Alerts for new messages.
        dyn.put(act.sectionTitle("Alerts"))
        dyn.put(act.listRow(
            "Instant alerts",
            "Messages arrive within 30 seconds even when Helm is closed. Uses a little more battery.",
            trailing = act.toggle(p.instantAlerts, label = "Instant alerts") { on ->
                Store.update { s -> s.copy(profile = s.profile.copy(instantAlerts = on)) }
                // Runs after the new flag is stored, so background work is set up with the value
                // just chosen.
                Background.applyInstantAlerts(act)
            }))
        // Choice indexes 0 to 4 map to hours 6 to 10: picking "8 am" (i = 2) stores 8, and
        // scheduleBrief runs after the store so it uses the new hour.
        dyn.put(act.listRow("Morning brief", "At ${p.briefHour} am: meetings, approvals and your first focus",
            trailing = act.chevron(), onClick = {
                act.choose("Morning brief time", listOf("6 am", "7 am", "8 am", "9 am", "10 am")) { i ->
                    Store.update { s -> s.copy(profile = s.profile.copy(briefHour = i + 6)) }
                    Reminders.scheduleBrief(act)
                }
            }))

        // Local privacy and account security.
        dyn.put(act.sectionTitle("Privacy and security"))
        dyn.put(act.listRow(
            "Lock Helm",
            if (deviceSecure) "Ask for your fingerprint or screen lock when opening Helm"
            else "Set a screen lock on your phone first",
            trailing = act.toggle(p.appLock, deviceSecure, "Lock Helm") { on ->
                Store.update { s -> s.copy(profile = s.profile.copy(appLock = on)) }
            }))
        dyn.put(act.listRow(
            "Hide Helm in recent apps",
            "Also blocks screenshots of your chats",
            trailing = act.toggle(p.secureScreen, label = "Hide in recent apps") { on ->
                Store.update { s -> s.copy(profile = s.profile.copy(secureScreen = on)) }
                // Reapplied right after storing, so the window flag follows the switch without
                // reopening the screen.
                act.applySecureFlag()
            }))
        dyn.put(act.listRow("Change password", "", trailing = act.chevron(), onClick = { changePassword() }))
        dyn.put(act.listRow("Sign out on all other phones", "", trailing = act.chevron(), onClick = {
            act.confirm("Sign out everywhere?",
                "Every phone signed in to your Helm ID will be signed out, including this one.",
                "Sign out everywhere") {
                // act.signOut is passed as the second lambda of call, after the logout_all
                // request, so this phone signs itself out too.
                call({ it.api.call("logout_all") }, { act.signOut() })
            }
        }))
        dyn.put(act.text(
            "Chats are end-to-end encrypted on this phone. Notes and reminders never leave it. " +
                "Organisation data is stored on your own Helm server at ${TeamRepo.serverUrl().removePrefix("https://")}.",
            T.SMALL, C.mist), top = act.dp(8))

        dyn.put(act.sectionTitle("Account"))
        dyn.put(act.quietButton("Sign out") {
            act.confirm("Sign out of Helm?",
                "Your chats on this phone are erased. Sign in again with your Helm ID and password; older chats can't be read on a new sign-in.",
                "Sign out") { act.signOut() }
        }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dyn.put(act.text("Helm 0.2 beta", T.SMALL, C.mist), top = act.dp(16))
    }

    private fun changePassword() {
        // The new-password dialog opens only after the current one is entered, and both values go
        // in a single change_password request; the 8-character hint is not checked here.
        act.ask("Current password", "Current password", button = "Next") { old ->
            act.ask("New password", "At least 8 characters", button = "Change") { new ->
                call({ it.api.call("change_password", mapOf("old" to old, "new" to new)) },
                    { act.toast("Password changed") })
            }
        }
    }

    private fun test() {
        // Second tap: stop the capture, clear tester, report it, resume the wake service and
        // return without starting a new test.
        tester?.let { it.stop(); tester = null; testLine.text = "Test stopped."; WakeWordService.resume(act); return }
        act.requestMic {
            // The wake service is suspended so it and the test capture don't both hold the
            // microphone; onEnd resumes it, so every started test must reach onEnd.
            WakeWordService.suspend(act)
            testLine.text = "Say “${wake.trim()}” now…"
            val c = Callbacks(
                onFinal = { heard ->
                    testLine.text = "Heard “$heard" + if (WakeMatcher.matches(heard, wake))
                        "”. That works." else "”, which doesn't match. Say it more clearly, or pick a different word."
                },
                onEnd = { tester = null; WakeWordService.resume(act) },
                onError = { testLine.text = it })
            // tester is set before start() so a tap during listening finds it and stops the
            // capture.
            tester = SpeechCaptureFactory.create(act, false, c, preferOffline = true)
            // On this path onEnd never runs, so the wake service is resumed here.
            if (tester == null) { testLine.text = "No recogniser available. Download the voice model first."; WakeWordService.resume(act) }
            else tester!!.start()
        }
    }
}
