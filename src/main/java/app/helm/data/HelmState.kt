/*
 * Immutable snapshot of the app's data; the reducers in this package derive each new state through
 * copy rather than mutation.
 */
package app.helm.data

import app.helm.core.Contact
import app.helm.core.Exchange
import app.helm.core.Expense
import app.helm.core.Note
import app.helm.core.Profile
import app.helm.core.Task

/**
 * Every field defaults to empty, and meeting stays null until a meeting session is set.
 */
data class HelmState(
    val profile: Profile = Profile(),
    val notes: List<Note> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val tasks: List<Task> = emptyList(),
    val contacts: List<Contact> = emptyList(),
    val log: List<Exchange> = emptyList(),
    val meeting: MeetingSession? = null,
)
