package tech.jalvalor.cracklertbsdk.vast4

/** How a media file is delivered; a missing or unknown delivery is PROGRESSIVE. */
enum class DeliveryType {
    /**
     * MezzanineCreator reads these by name through valueOf, so the names must match what is
     * written.
     */
    PROGRESSIVE, STREAMING
}
