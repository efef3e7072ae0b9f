package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat

// Orders formats by the position of their label in the given list; labels not in the list sort first.
class OrderComparator(
    private val order: List<String>
) : Comparator<AdFormat> {
    /**
     * indexOfFirst gives -1 for an unlisted label, so those formats compare below every listed one
     * and sort first.
     */
    override fun compare(o1: AdFormat, o2: AdFormat): Int =
        compareValues(
            order.indexOfFirst { it == o1.label },
            order.indexOfFirst { it == o2.label }
        )
}
