package io.tormera.sdk

/**
 * Which sender takes a stored analytics event: MEDIUM ones go to analytics, HIGHEST ones (with the device ids) to the
 * MMP trackers.
 */
enum class Priority {
    /**
     * Stored by name in the priority column, so renaming one breaks rows already stored.
     */
    MEDIUM,
    HIGHEST,
}
