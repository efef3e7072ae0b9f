package io.tormera.sdk

/**
 * Carries the player alongside the base ad fields.
 */
internal class PlayerAdItem(
    type: AdType,
    objectId: String,
    advertising: Advertising,
    val player: Player
) : TormeraAdBase(type, objectId, advertising)
