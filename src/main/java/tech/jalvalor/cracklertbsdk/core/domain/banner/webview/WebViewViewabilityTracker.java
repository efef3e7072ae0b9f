/*
 * When a banner web view becomes viewable, this tracker sends the viewability URL from the view's
 * response through BidRequestManager.sendErrorLog, but only when the view has a listener.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview;

import tech.jalvalor.cracklertbsdk.ads.BannerWebViewCallback;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

public final class WebViewViewabilityTracker implements ViewabilityCallback {
    public final BannerWebView container;

    public WebViewViewabilityTracker(BannerWebView container) {
        this.container = container;
    }

    @Override
    public void onViewable() {
        // The cast requires the listener to be a BannerWebViewCallback; any other type throws
        // ClassCastException here.
        BannerWebViewCallback callback = (BannerWebViewCallback) container.listener;
        if (callback != null) {
            BidRequestManager.sendErrorLog(callback.getResponse().getViewabilityUrl());
        }
    }
}
