/*
 * Holds tracking strings for each ad event, from impression to video end. Because the fields are
 * arrays, data-class equals and hashCode compare them by reference.
 */
package io.tormera.sdk

internal data class StorableAdTracker(
    val impression: Array<String>,
    val rewardClick: Array<String>,
    val rewardImpression: Array<String>,
    val skip: Array<String>,
    val adReward: Array<String>,
    val videoStart: Array<String>,
    val video1stQuartile: Array<String>,
    val videoMidpoint: Array<String>,
    val video3rdQuartile: Array<String>,
    val videoEnd: Array<String>,
)
