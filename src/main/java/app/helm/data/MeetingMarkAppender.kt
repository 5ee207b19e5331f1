/*
 * Reducer that appends a mark to the running meeting; when meeting is null, the state keeps a null
 * meeting.
 */
package app.helm.data

import app.helm.core.Command

internal class MeetingMarkAppender(
    private val cmd: Command,
) : Function1<HelmState, HelmState> {
    /**
     * The cast runs only when a meeting exists, and it throws if cmd is any other Command type.
     */
    override operator fun invoke(s: HelmState) = s.copy(meeting = s.meeting?.copy(marks = s.meeting.marks + MeetingMark((cmd as Command.MeetingMark).kind, cmd.text)))
}
