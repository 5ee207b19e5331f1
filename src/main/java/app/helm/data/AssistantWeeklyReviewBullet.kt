/*
 * Prefixes a string with a bullet and a space, for use as a transform that builds bulleted lines.
 */
package app.helm.data

object AssistantWeeklyReviewBullet : Function1<String, CharSequence> {
    override operator fun invoke(it: String): CharSequence = "• $it"
}
