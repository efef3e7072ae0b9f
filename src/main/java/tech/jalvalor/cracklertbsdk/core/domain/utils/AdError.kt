package tech.jalvalor.cracklertbsdk.core.domain.utils

/**
 * The load failures a bid's answer can end in.
 */
object AdError {
    /**
     * 204 and 500 mirror HTTP statuses; 900 stands for any failure outside them.
     */
    val NO_FILL = tech.jalvalor.cracklertbsdk.AdError(204, "No Fill")
    val INTERNAL_ERROR = tech.jalvalor.cracklertbsdk.AdError(500, "Internal Error")
    val EXCEPTION = tech.jalvalor.cracklertbsdk.AdError(900, "Undefined Error")
}
