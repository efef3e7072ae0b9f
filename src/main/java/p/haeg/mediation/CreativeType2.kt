package p.haeg.mediation

/**
 * Enum class to represent different types of creatives.
 * Each creative type is associated with a unique string value.
 */
internal enum class CreativeType2(val value: String) {
    /**
     * Represents an unknown creative type.
     */
    UNKNOWN("unknown"),

    /**
     * Represents an MRAID HTML data type.
     */
    MRAID_HTML("programmatic/mraid"),

    /**
     * Represents an MRAID HTML URL data type.
     */
    MRAID_HTML_URL("programmatic/mraid-url"),

    /**
     * Represents an MRAID HTML video data type.
     */
    MRAID_HTML_VIDEO("programmatic/admob-video"),

    /**
     * Represents an MRAID HTML encoded data type.
     */
    MRAID_HTML_ENCODED("programmatic/static-interstitial"),

    /**
     * Represents a VAST encoded data type.
     */
    VAST_ENCODED("programmatic/vast"),

    /**
     * Represents a VAST data type.
     */
    VAST("programmatic/vast-vpaid"),

    /**
     * Represents a JSON data type.
     */
    JSON("comet/campaign"),

    /**
     * Represents an AdMob ad redirection data type.
     */
    ADMOB_AD_REDIRECTION("programmatic/scar-admob-video"),

    /**
     * Represents another AdMob ad redirection data type.
     */
    ADMOB_AD_REDIRECTION_2("programmatic/scar-admob-display");
}
