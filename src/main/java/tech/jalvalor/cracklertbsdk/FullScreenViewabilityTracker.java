/*
 * When a full-screen ad becomes viewable, this tracker notifies the listener in the static
 * ShowFullScreenStatic.listener field.
 */
package tech.jalvalor.cracklertbsdk;

import tech.jalvalor.cracklertbsdk.listeners.AdEventListener;
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

public final class FullScreenViewabilityTracker implements ViewabilityCallback {
    @Override
    public void onViewable() {
        // The static field is read once into a local, so the null check and the call use the same
        // listener.
        AdEventListener listener = ShowFullScreenStatic.listener;
        if (listener != null) {
            listener.onAdViewabilityGenerated();
        }
    }
}
