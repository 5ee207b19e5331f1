package app.helm.data

import app.helm.core.CalendarItem

internal class StartMeetingState(
    private val title: String,
    private val current: CalendarItem?,
) : Function1<HelmState, HelmState> {
    /**
     * Replaces any running meeting; with no calendar item the calendarEventId is empty.
     */
    override operator fun invoke(s: HelmState) = s.copy(meeting = MeetingSession(title = title, calendarEventId = current?.id.orEmpty()))
}
