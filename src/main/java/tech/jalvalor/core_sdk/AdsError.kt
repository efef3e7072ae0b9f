package tech.jalvalor.core_sdk

/**
 * Why an ad failed to load or show: the network's or the SDK's code and its message.
 */
data class AdsError(val code: Int, val message: String)
