/*
 * Gives the short display title for a resolve target.
 */
package app.helm.data

import app.helm.team.TeamResolve
import app.helm.team.TeamState

internal class TargetTitle(private val s: TeamState) :
    (TeamResolve.Target) -> CharSequence {
    /**
     * A conversation shows its label after the last " · ", or the whole label if that separator is
     * absent; any other target is cast to a person and shows s.first of its userId.
     */
    override fun invoke(tg: TeamResolve.Target) =
        when (tg) {
            is TeamResolve.Target.ConvT -> tg.label.substringAfterLast(" · ")
            else -> s.first((tg as TeamResolve.Target.PersonT).userId)
        }
}
