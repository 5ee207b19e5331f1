/*
 * Exposes TeamState role labels for use in the UI.
 */
package app.helm.ui

import app.helm.team.TeamState

object TeamStateLabels {
    fun role(r: String) = TeamState.roleLabel(r)
}
