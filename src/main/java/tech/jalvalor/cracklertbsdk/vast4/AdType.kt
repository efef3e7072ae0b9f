package tech.jalvalor.cracklertbsdk.vast4

/** An ad's adType attribute; a missing or unknown one is VIDEO. */
enum class AdType {
    /**
     * valueOf throws on an unknown name, so parsing must fall back to VIDEO itself.
     */
    VIDEO, AUDIO, HYBRID
}
