/*
 * Bundles an ad's type, id and advertising data with the Player that plays it.
 */
package io.tormera.sdk

internal class PlayerAdItem(
    override val adType: AdType,
    override val id: String,
    override val advertising: Advertising,
    val player: Player
) : TormeraAdBase
