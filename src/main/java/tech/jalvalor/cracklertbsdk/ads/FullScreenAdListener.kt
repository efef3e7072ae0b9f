package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.listeners.AdEventListener

/**
 * The full-screen activity's listener for one launch: passes each event to the launcher's listener, and marks the
 * launch shown and dismissed.
 */
class FullScreenAdListener(private val launcher: FullScreenAdLauncher) : AdEventListener {
    override fun onAdDisplayed() {
        // The shown flag is set before the listener hears, so the listener already sees it set.
        launcher.shownFlag.set(true)
        launcher.listener?.onAdDisplayed()
    }

    override fun onAdClicked() {
        launcher.listener?.onAdClicked()
    }

    override fun onAdDismissed() {
        // Only the first onAdDismissed reaches the listener; compareAndSet drops any later one.
        if (launcher.dismissedFlag.compareAndSet(false, true)) launcher.listener?.onAdDismissed()
    }

    override fun onAdFailedToDisplay(errCode: Int, errMsg: String) {
        // With no listener on the launcher, every event is dropped.
        launcher.listener?.onAdFailedToDisplay(errCode, errMsg)
    }

    override fun onAdViewabilityGenerated() {
        launcher.listener?.onAdViewabilityGenerated()
    }
}
