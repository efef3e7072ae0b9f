/*
 * Pricing extension record: a model, currency, numeric value and source layer.
 */
package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

@Parcelize
internal data class PricingExtension(
    val model: PricingModel,
    val currency: String,
    val value: Double,
    val sourceLayer: Int
) : BaseExtension()
