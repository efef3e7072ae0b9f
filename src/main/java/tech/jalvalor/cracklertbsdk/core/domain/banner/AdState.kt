package tech.jalvalor.cracklertbsdk.core.domain.banner

/**
 * An MRAID ad's state, written as MRAID names it.
 */
enum class AdState(private val mraidName: String) {
    LOADING("loading"),
    DEFAULT("default");

    /**
     * toString yields the MRAID name, not the enum constant's name.
     */
    override fun toString(): String = mraidName
}
