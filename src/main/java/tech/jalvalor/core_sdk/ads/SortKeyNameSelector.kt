/*
 * Maps a floor price to its ssp name, the same key AdapterNameSelector returns.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

object SortKeyNameSelector : (SspFloorPrice) -> String {
    override fun invoke(floorPrice: SspFloorPrice): String {
        return floorPrice.ssp.name
    }
}
