package tech.jalvalor.cracklertbsdk.viewability

/** Told once the ad's view has stayed at least half visible for the check's interval. */
interface ViewabilityCallback {
    fun onViewable()
}
