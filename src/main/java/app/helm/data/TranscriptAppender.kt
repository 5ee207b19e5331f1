/*
 * Appends one trimmed line to the open meeting's transcript; with no meeting, meeting stays null.
 */
package app.helm.data

/** Лайв-стенограмма встречи, строка за строкой. */
internal class TranscriptAppender(private val line: String) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) =
        s.copy(meeting = s.meeting?.copy(transcript = s.meeting.transcript + line.trim()))
}
