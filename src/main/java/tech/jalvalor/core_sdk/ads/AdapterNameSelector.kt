/*
 * Function object that maps a floor price to its ssp name.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

object AdapterNameSelector : (SspFloorPrice) -> String {
    override fun invoke(floorPrice: SspFloorPrice): String {
        return floorPrice.ssp.name
    }
}
