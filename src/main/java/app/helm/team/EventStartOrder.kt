/*
 * Compares Events by startAt, earliest first; a non-Event argument fails the cast.
 */
package app.helm.team

class EventStartOrder<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Event).startAt, (b as Event).startAt)
}
