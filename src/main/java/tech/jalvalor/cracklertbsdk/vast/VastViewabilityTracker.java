/*
 * When a VAST full-screen video becomes viewable, this tracker notifies the listener in the static
 * ShowFullScreenVideo.listener field, if one is set.
 */
package tech.jalvalor.cracklertbsdk.vast;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

public final class VastViewabilityTracker implements ViewabilityCallback {
    @Override
    public void onViewable() {
        AdEventListener listener = ShowFullScreenVideo.listener;
        if (listener != null) {
            listener.onAdViewabilityGenerated();
        }
    }
}
