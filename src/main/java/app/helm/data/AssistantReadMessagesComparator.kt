/*
 * Orders messages oldest first by their created value, in ascending order.
 */
package app.helm.data

import app.helm.team.Msg

class AssistantReadMessagesComparator : Comparator<Msg> { override fun compare(a: Msg, b: Msg) = compareValues(a.created, b.created) }
