package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat

// Entries missing from priorityOrder get index -1 and sort first.
class PriorityOrderComparator(private val priorityOrder: List<String>) : Comparator<AdFormat> {
    /**
     * Labels absent from the list return -1 from indexOf and so rank ahead of every listed label.
     */
    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        val index1 = priorityOrder.indexOf(o1.label)
        val index2 = priorityOrder.indexOf(o2.label)
        return compareValues(index1, index2)
    }
}
