/*
 * Reacts to an MREC video becoming viewable in three steps. It first notifies the video's
 * listener. It then fires the viewable-impression URLs of the resolved VAST ad, followed by the
 * viewable URLs of the ad's active-view extensions. Both URL batches go through VastUrlDispatcher
 * with the video's ad report, and only while the video's VAST parser and that parser's error
 * tracker are set. Any throwable is caught, so a failure at one step silently skips the later
 * ones.
 */
package tech.jalvalor.cracklertbsdk.ads;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener;
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;
import tech.jalvalor.cracklertbsdk.vast4.ActiveViewExtension;
import tech.jalvalor.cracklertbsdk.vast4.ResolvedVastAd;
import tech.jalvalor.cracklertbsdk.vast4.VastUrlDispatcher;

public final class MrecViewabilityTracker implements ViewabilityCallback {
    /**
     * The video's listener, parser, ad and report are read when each event arrives, not captured
     * here.
     */
    public final CrackleRtbMrecVideo video;

    public MrecViewabilityTracker(CrackleRtbMrecVideo video) {
        this.video = video;
    }

    @Override
    public void onViewable() {
        try {
            CrackleRtbMrecListener listener = video.listener;
            if (listener != null) {
                listener.onAdViewabilityGenerated();
            }
            if (video.vastParser != null) {
                if (video.vastParser.errorTracker != null) {
                    VastUrlDispatcher.fireTrackingUrls(
                            video.vastAd != null ? video.vastAd.viewableImpression != null ? video.vastAd.viewableImpression.getViewableUrls() : null : null,
                            video.adReport);
                }
            }
            ResolvedVastAd vastAd = video.vastAd;
            List<String> activeViewUrls = null;
            if (vastAd != null && vastAd.collectedExtensions != null) {
                activeViewUrls = new ArrayList<>();
                // collect the URLs of the active view extensions only
                for (Object extension : vastAd.collectedExtensions) {
                    if (extension instanceof ActiveViewExtension) {
                        String url = ((ActiveViewExtension) extension).getViewableUrl();
                        if (url != null) {
                            activeViewUrls.add(url);
                        }
                    }
                }
            }
            // Ensures the dispatcher never gets a null list when the ad or its extension list is
            // absent. An ad with no matching extensions also yields an empty list.
            if (activeViewUrls == null) activeViewUrls = CollectionsKt.emptyList();
            if (video.vastParser != null) {
                if (video.vastParser.errorTracker != null) {
                    VastUrlDispatcher.fireTrackingUrls(activeViewUrls,
                            video.adReport);
                }
            }
        } catch (Throwable e) {
            // anti crash
        }
    }
}
