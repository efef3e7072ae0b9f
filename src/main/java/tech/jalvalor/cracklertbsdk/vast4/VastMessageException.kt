/*
 * VastException subtype with a message and a cause that may be null.
 */
package tech.jalvalor.cracklertbsdk.vast4

class VastMessageException(message: String, cause: Throwable?) : VastException(message, cause)
