/*
 * Internal VastException subtype that always carries both a message and a cause.
 */
package tech.jalvalor.cracklertbsdk.vast4

internal class CauseWrappedException(message: String, cause: Throwable) :
    VastException(message, cause)
