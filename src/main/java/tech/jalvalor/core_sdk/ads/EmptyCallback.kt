package tech.jalvalor.core_sdk.ads

/**
 * Default empty lambda for load functions that don't need callbacks
 */
internal val EmptyCallback = {}
