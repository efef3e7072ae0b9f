package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat2

/**
 * Orders formats by the position of their label in names.
 */
class OrderComparator(private val names: List<String>): Comparator<AdFormat2> {
    /**
     * A label not in names gets index -1 and sorts before every listed one.
     */
    override fun compare(a: AdFormat2, b: AdFormat2): Int {
        return compareValues(
            names.indexOfFirst { it == a.label },
            names.indexOfFirst { it == b.label }
        )
    }
}
