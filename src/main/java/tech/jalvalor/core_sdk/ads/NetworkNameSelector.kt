/*
 * Stateless singleton giving each entry's ssp name as a sort or grouping key.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SspFloorPrice

object NetworkNameSelector : (SspFloorPrice) -> String {
    override fun invoke(it: SspFloorPrice): String {
        return it.ssp.name
    }
}
