/*
 * Maps an SspFloorPrice to its SSP's name, usable as a selector.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

internal object NameSelector : (SspFloorPrice) -> String {
    override fun invoke(floorPrice: SspFloorPrice): String {
        return floorPrice.ssp.name
    }
}
