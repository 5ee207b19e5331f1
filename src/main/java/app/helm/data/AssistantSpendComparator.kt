/*
 * Orders map entries by their Double value, largest first, since b is compared before a.
 */
package app.helm.data

class AssistantSpendComparator : Comparator<Map.Entry<String, Double>> { override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>) = compareValues(b.value, a.value) }
