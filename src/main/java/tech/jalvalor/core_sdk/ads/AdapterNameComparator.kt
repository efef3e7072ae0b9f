/*
 * Orders SspFloorPrice values by their ssp name, using natural String ordering.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

class AdapterNameComparator : Comparator<SspFloorPrice> {
    override fun compare(o1: SspFloorPrice, o2: SspFloorPrice): Int =
        compareValues(o1.ssp.name, o2.ssp.name)
}
