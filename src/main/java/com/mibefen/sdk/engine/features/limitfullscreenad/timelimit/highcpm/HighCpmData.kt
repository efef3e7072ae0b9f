package com.mibefen.sdk.engine.features.limitfullscreenad.timelimit.highcpm

/**
 * This class only groups the high-CPM types and holds no state.
 */
class HighCpmData {
    /** A CPM (USD) from which a full-screen ad counts as high-CPM. */
    data class HighCpmLimit(val value: Double)
}
