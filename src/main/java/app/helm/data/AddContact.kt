/*
 * Returns a state copy with the contact appended to contacts.
 */
package app.helm.data

import app.helm.core.Contact

internal class AddContact(private val c: Contact) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) = s.copy(contacts = s.contacts + c)
}
