/*
 * Sorts formats by where their label first appears in names; absent labels get -1, sorting first.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat

class OrderComparator(private val names: List<String>): Comparator<AdFormat> {
    override fun compare(a: AdFormat, b: AdFormat): Int {
        return compareValues(
            names.indexOfFirst { it == a.label },
            names.indexOfFirst { it == b.label }
        )
    }
}
