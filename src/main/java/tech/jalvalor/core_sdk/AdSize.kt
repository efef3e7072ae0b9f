/*
 * Models the choice of ad size as a closed set: fixed sizes as singletons, adaptive sizes carrying
 * a width, and a custom width-and-height size. Several variants can be called with a position to
 * get a collapsible counterpart.
 */
package tech.jalvalor.core_sdk

sealed class AdSize {
    object BANNER : AdSize() {
        data class CollapsibleBanner(val position: String) : AdSize()
        operator fun invoke(position: String): AdSize = CollapsibleBanner(position)
    }

    object RECTANGLE : AdSize()

    object LARGE : AdSize() {
        data class CollapsibleLargeBanner(val position: String) : AdSize()
        operator fun invoke(position: String): AdSize = CollapsibleLargeBanner(position)
    }

    object LEADERBOARD : AdSize()

    data class InlineAdaptive(val width: Int) : AdSize()

    data class AnchoredAdaptive(val width: Int) : AdSize() {
        data class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()

        /**
         * Copies this size's width into the collapsible variant, so AnchoredAdaptive(320) called
         * with position p yields CollapsibleAdaptive(320, p).
         */
        operator fun invoke(position: String): AdSize = CollapsibleAdaptive(width, position)
    }

    data class LargeAnchoredAdaptive(val width: Int) : AdSize() {
        data class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()

        operator fun invoke(position: String): AdSize = CollapsibleAdaptive(width, position)
    }

    data class CUSTOM(val width: Int, val height: Int) : AdSize()
}
