/*
 * Sorts SSP floor prices alphabetically by SSP name, using natural, case-sensitive String order.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

class NameComparator : Comparator<SspFloorPrice> {
    override fun compare(
        a: SspFloorPrice,
        b: SspFloorPrice
    ): Int {
        return compareValues(a.ssp.name, b.ssp.name)
    }
}
