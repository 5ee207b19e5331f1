/*
 * Orders Dept values by name, ignoring case, for use as a Comparator.
 */
package app.helm.team

class DeptNameOrder<T> : java.util.Comparator<T> {
    /**
     * Each argument is cast to Dept, so a non-Dept element throws ClassCastException; "alpha"
     * sorts before "Beta" because both names are lowercased before comparing.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Dept).name.lowercase(), (b as Dept).name.lowercase())
}
