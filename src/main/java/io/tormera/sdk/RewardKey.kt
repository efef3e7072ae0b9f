/*
 * Groups rewards by their target app's store id.
 */
package io.tormera.sdk

internal fun Reward.key(): String = advertising.targetApp.storeId
