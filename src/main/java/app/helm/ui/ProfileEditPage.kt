/*
 * Pre-fills five profile fields from the signed-in user, using empty strings when there is no
 * user. It keeps the edits in local vars. Save sends every field trimmed as a "profile" request
 * through Screen.call. On success it copies only the name and company into the local Store, then
 * closes the page.
 */
package app.helm.ui

import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.data.Store

/** Edit the signed-in user's own profile. */
class ProfileEditPage(act: MainActivity) : Screen(act) {
    override val title = "Edit profile"
    override val view: ScrollView
    private val content = col(act)
    /**
     * Captured once at construction, so later changes to TeamRepo.current don't refill these
     * fields.
     */
    private val me = ts.me

    private var name = me?.name ?: ""
    private var headline = me?.headline ?: ""
    private var company = me?.company ?: ""
    private var city = me?.city ?: ""
    private var bio = me?.bio ?: ""

    init {
        content.put(act.text("This is what your organisation and club connections see.",
            T.SMALL, C.mist))
        content.put(act.field("Name", name, "Meera Iyer", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS) { name = it }, topM = dp(act, 14))
        content.put(act.field("Headline", headline, "Founder & CEO, Brightmoor") { headline = it },
            topM = dp(act, 12))
        content.put(act.field("Company", company, "Brightmoor") { company = it }, topM = dp(act, 12))
        content.put(act.field("City", city, "Bengaluru") { city = it }, topM = dp(act, 12))
        content.put(act.field("About", bio, "What you're building, what you can help with") { bio = it },
            topM = dp(act, 12))

        content.put(act.primaryButton("Save") {
            call({ it.act("profile", mapOf("name" to name.trim(), "headline" to headline.trim(),
                "company" to company.trim(), "city" to city.trim(), "bio" to bio.trim())) }) {
                // Only name and company are written locally; headline, city and bio go to the
                // server alone.
                Store.update { s -> s.copy(profile = s.profile.copy(
                    name = name.trim(), company = company.trim())) }
                // Reached only on success, so a failed save keeps the page open with the edits
                // intact.
                act.pop()
            }
        }, MATCH_PARENT, WRAP_CONTENT, topM = dp(act, 24))
        view = scroller(content)
    }
}
