/*
 * Orders SSP floor-price entries by their ssp name, ascending; equal names compare as zero.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

class NetworkNameComparator : Comparator<SspFloorPrice> {
    override fun compare(o1: SspFloorPrice, o2: SspFloorPrice): Int {
        return compareValues(o1.ssp.name, o2.ssp.name)
    }
}
