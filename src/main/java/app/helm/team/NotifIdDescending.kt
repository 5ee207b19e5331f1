/*
 * Orders Notif values by id, highest first, by swapping the compared arguments.
 */
package app.helm.team

class NotifIdDescending<T> : java.util.Comparator<T> {
    /**
     * For a with id 9 and b with id 5, compareValues(5, 9) is negative, so 9 sorts before 5.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Notif).id, (a as Notif).id)
}
