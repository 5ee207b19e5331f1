package app.helm.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.R

/** The Club tab: your Helm ID, incoming requests, connections, circles and sent requests. */
class ClubTab(act: MainActivity) : Screen(act) {

    /**
     * Assigned once in init, after content exists, because the scroller wraps that same column.
     */
    override val view: ScrollView
    private val content = col(act)
    /**
     * The signature of the data behind the last rebuild; update compares against it so an
     * unchanged state leaves the views alone.
     */
    private var sig = ""

    init { view = scroller(content, 8) }

    override fun update() {
        // Joins hashes of connections, people and the current user, plus only the count of
        // conversations, so conversations that change without changing the count give the same
        // signature.
        val sig = listOf(ts.connections.hashCode(), ts.people.hashCode(), ts.me?.hashCode(), ts.convs.size).joinToString("|")
        if (sig == this.sig) return
        this.sig = sig
        // The whole tab is rebuilt from scratch on each change, in the order header, ID card,
        // requests, connections, circles, sent.
        content.removeAllViews()

        // Header: add by ID.
        content.put(tabHeader(act, "Club",
            iconButton(act, R.drawable.ic_plus, C.foam, "Connect by Helm ID") { act.push(ConnectPage(act)) }))

        // My Helm ID card.
        val me = ts.me
        content.put(card(act).apply {
            background = rounded(C.hull, dpf(act, 22), C.rigging, dp(act, 1))
            setPadding(dp(act, 20), dp(act, 18), dp(act, 20), dp(act, 18))
            put(act.text("Your Helm ID", T.SMALL_STRONG, C.mist))
            // Shows a dash while ts.me is null; the ID is selectable so it can also be copied by
            // hand.
            put(act.text(me?.helmId ?: "—", T.READOUT_S, C.lamp).apply { setTextIsSelectable(true) },
                marT = dp(act, 4))
            // Blank headlines become null and are dropped, so a name with an empty headline shows
            // just the name, with no trailing separator.
            put(act.text(listOfNotNull(me?.name, me?.headline?.ifBlank { null }).joinToString(" · "), T.SMALL,
                C.mist), marT = dp(act, 6))
            put(row(act).apply {
                // Copy and Share do nothing when there is no current user.
                put(quietButton(act, "Copy") { me?.let { copyText(act, "Helm ID", it.helmId) } },
                    WRAP_CONTENT, WRAP_CONTENT, marR = dp(act, 8))
                put(quietButton(act, "Share") {
                    // Wraps a plain-text send intent in a chooser so the user picks the app.
                    me?.let { act.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Connect with me on Helm. My Helm ID is ${it.helmId}"),
                        "Share Helm ID")) }
                }, WRAP_CONTENT, WRAP_CONTENT)
            }, marT = dp(act, 12))
        })

        content.put(act.text("Only people you accept can message you. Share your ID with founders you trust.",
            T.SMALL, C.mist), marT = dp(act, 8))

        // Incoming requests.
        val incoming = ts.incomingRequests
        if (incoming.isNotEmpty()) {
            content.put(sectionTitle(act, "Requests"))
            for (c in incoming) {
                // p can be null, which is why every field below falls back to "?", "Someone" or is
                // dropped.
                val p = ts.person(c.other(ts.meId))
                content.put(card(act).apply {
                    put(row(act).apply {
                        put(Avatar(act, p?.initials ?: "?", 44, lit = true), WRAP_CONTENT, WRAP_CONTENT, marR = dp(act, 12))
                        put(col(act).apply {
                            put(act.text(p?.name ?: "Someone", T.BODY_STRONG))
                            // Blank headline, company and city are skipped; if all three are blank
                            // the line is an empty string.
                            put(act.text(listOfNotNull(p?.headline?.ifBlank { null }, p?.company?.ifBlank { null }, p?.city?.ifBlank { null }).joinToString(" · "), T.SMALL, C.mist))
                        }, 0, WRAP_CONTENT, 1f)
                    })
                    // Picks one of three cases: with introducedBy of, say, 7 and an empty note the
                    // text is "<name of 7> introduced you"; a note alone is shown in curly quotes;
                    // neither gives no line.
                    val intro = when {
                        c.introducedBy > 0 -> "${ts.name(c.introducedBy)} introduced you" + if (c.note.isNotBlank()) ": \u201C${c.note}\u201D" else ""
                        c.note.isNotBlank() -> "\u201C${c.note}\u201D"
                        else -> null
                    }
                    // The intro line is only added when one of the first two cases matched.
                    if (intro != null) put(act.text(intro, T.SMALL, C.foam), marT = dp(act, 8))
                    put(row(act).apply {
                        // Accept and Decline send the same action, club_respond, with this
                        // connection's id, differing only in the accept flag.
                        put(act.primaryButton("Accept") { call({ cl -> cl.act("club_respond", mapOf("connection_id" to c.id, "accept" to true)) }) }, WRAP_CONTENT, WRAP_CONTENT, marR = dp(act, 8))
                        put(quietButton(act, "Decline") { call({ cl -> cl.act("club_respond", mapOf("connection_id" to c.id, "accept" to false)) }) }, WRAP_CONTENT, WRAP_CONTENT)
                    }, marT = dp(act, 12))
                }, marB = dp(act, 10))
            }
        }

        // Connections.
        content.put(sectionTitle(act, "Connections"))
        val connected = ts.connected
        // The hint is added, and the loop below then adds nothing.
        if (connected.isEmpty()) content.put(empty("No connections yet. Tap + and enter a founder's Helm ID to send a request."))
        for (uid in connected) {
            val p = ts.person(uid)
            content.put(act.listRow(p?.name ?: "Someone",
                listOfNotNull(p?.headline?.ifBlank { null }, p?.company?.ifBlank { null }).joinToString(" · "),
                Avatar(act, p?.initials ?: "?", 40), chevron(act)) { act.push(PersonPage(act, uid)) })
        }

        // Circles.
        val circles = ts.visibleConvs().filter { it.refType == "circle" }
        content.put(sectionTitle(act, "Circles"))
        if (circles.isEmpty()) content.put(empty("A circle is a private group of your connections, like a founders' dinner table."))
        for (c in circles) {
            // The member count comes from ts.convMembersOf; the avatar shows the first two
            // characters of the title.
            content.put(act.listRow(c.title, "${ts.convMembersOf(c.id).size} members",
                Avatar(act, c.title.take(2), 40, false, true), chevron(act)) { act.push(ChatPage(act, c.id)) })
        }
        // The New circle button appears only when there is at least one connection, since the
        // picker lists only connections.
        if (connected.isNotEmpty()) content.put(quietButton(act, "New circle") { newCircle() }, WRAP_CONTENT, WRAP_CONTENT, marT = dp(act, 8))

        // Sent, still waiting.
        val sent = ts.outgoingRequests
        if (sent.isNotEmpty()) {
            content.put(sectionTitle(act, "Sent"))
            // Sent requests are shown as rows with no tap action.
            for (c in sent) content.put(act.listRow(ts.name(c.other(ts.meId)), "Waiting for them to accept"))
        }
    }

    /**
     * Runs a multi-choice dialog over connection names, then a name prompt, then
     * chat_group_create, and opens the new chat with the returned conv_id.
     */
    private fun newCircle() {
        val t = ts
        val connected = t.connected
        val names = connected.map { t.name(it) }
        // Sized from the names taken when the dialog opens; Next reads t.connected again, so both
        // must still line up.
        val checked = BooleanArray(names.size)
        AlertDialog.Builder(act, dialogTheme(act))
            .setTitle("Who's in the circle?")
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("Next") { _, _ ->
                // The checked flags follow the order of the connection list.
                val ids = t.connected.filterIndexed { i, _ -> checked[i] }
                // Choosing nobody closes the dialog without asking for a name.
                if (ids.isEmpty()) return@setPositiveButton
                // Names shorter than two characters are ignored and nothing is created.
                act.ask("Name the circle", "Founders dinner, Fintech CEOs…", okText = "Create") { name ->
                    if (name.length < 2) return@ask
                    // The conv_id from the response is read as a long and passed to ChatPage.
                    call({ c -> c.act("chat_group_create", mapOf("title" to name, "user_ids" to ids)).long("conv_id") }) {
                        act.push(ChatPage(act, it))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
