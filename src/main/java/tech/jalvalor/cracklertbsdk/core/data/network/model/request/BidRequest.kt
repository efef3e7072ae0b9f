/*
 * Serializable bid request that combines the device, user, app, impression and regulation sections
 * with the OMID flag and version; only the two req flags can change after construction.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class BidRequest(
    val device: Device,
    val user: User,
    val app: App,
    val imp: Impression,
    val regs: Regulation,
    val omidFlag: Boolean,
    val omidVersion: String,
    var reqCoreParams: Boolean,
    var reqOptParams: Boolean
)
