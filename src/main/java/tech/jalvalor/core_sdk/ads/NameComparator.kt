/*
 * Orders SspFloorPrice entries by their SSP's name in ascending natural string order.
 */
package tech.jalvalor.core_sdk.ads

import kotlin.comparisons.compareValues
import tech.jalvalor.core_sdk.core.SspFloorPrice

class NameComparator : Comparator<SspFloorPrice> {
    override fun compare(o1: SspFloorPrice, o2: SspFloorPrice): Int {
        return compareValues(o1.ssp.name, o2.ssp.name)
    }
}
