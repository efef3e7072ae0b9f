package tech.jalvalor.cracklertbsdk

/**
 * A load or show failure as the RTB SDK reports it to its listeners.
 */
data class AdError(val code: Int, val message: String)
