package tech.jalvalor.cracklertbsdk.vast4

/**
 * A VAST document couldn't be downloaded.
 */
internal class VastFetchException(
    val url: String,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : Exception(
    "Failed to fetch $url" + (statusCode?.let { " (HTTP $it)" } ?: ""),
    cause,
)
