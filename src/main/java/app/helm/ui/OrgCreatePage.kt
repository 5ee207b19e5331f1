/*
 * Builds a form for creating an organisation, where text fields and chip pickers write straight
 * into the page's private vars as the user edits. Create checks the name and maps the chosen type
 * label to a lowercase key. It then sends an "org_create" request through Screen.call. Only on
 * success does it select the returned org id, close this page and switch to tab 3; on failure it
 * toasts and stays open.
 */
package app.helm.ui

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.team.TeamRepo

/** Create a new organisation. */
class OrgCreatePage(act: MainActivity) : Screen(act) {
    override val title = "New organisation"
    override val view: ScrollView
    private val content = col(act)

    private var name = ""
    private var kind = "Startup"
    private var currency = "INR"
    private var myTitle = "Founder"

    init {
        content.put(act.text("Your private space for the people who run the business.",
            T.BODY, C.mist))

        content.put(act.field("Organisation name", name, "Brightmoor") { name = it },
            topM = dp(act, 16))
        content.put(act.field("Your title", myTitle, "Founder, Managing Director, Chairman…") { myTitle = it },
            topM = dp(act, 12))

        chips("Type", listOf("Startup", "Family business", "Company", "Enterprise"), { kind }) { kind = it }
        chips("Currency for expenses", listOf("INR", "USD", "EUR", "GBP", "AED", "SGD"),
            { currency }) { currency = it }

        content.put(act.primaryButton("Create") { create() }, MATCH_PARENT, WRAP_CONTENT, topM = dp(act, 24))

        view = scroller(content)
    }

    /**
     * Each group gets its own FrameLayout; a pick stores the value and redraws the row, reading
     * cur() so the highlight follows the new choice. The inner chips(act, ...) is a different
     * overload, not this method.
     */
    private fun chips(label: String, options: List<String>, cur: () -> String, pick: (String) -> Unit) {
        content.put(act.text(label, T.SMALL_STRONG, C.mist), topM = dp(act, 18))
        val wrap = FrameLayout(act)
        fun draw() {
            wrap.removeAllViews()
            wrap.addView(chips(act, options, cur()) { pick(it); draw() })
        }
        draw()
        content.put(wrap, topM = dp(act, 8))
    }

    private fun create() {
        // Trimmed names under two characters, such as " A ", are rejected with a toast before any
        // request is sent.
        if (name.trim().length < 2) { act.toast("Give your organisation a name"); return }
        // Labels map to server keys, so "Family business" becomes "family"; any unmapped label
        // falls back to "company".
        val k = mapOf("Startup" to "startup", "Family business" to "family",
            "Company" to "company", "Enterprise" to "enterprise")[kind] ?: "company"
        // The reply's org_id is read as a long and passed to the success block.
        call({ it.act("org_create", mapOf("name" to name.trim(), "kind" to k,
            "currency" to currency, "title" to myTitle.trim())).long("org_id") }) { id ->
            TeamRepo.selectOrg(id)
            act.pop()
            act.tab(3)
        }
    }
}
