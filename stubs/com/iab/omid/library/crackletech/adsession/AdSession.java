// Stand-in for the IAB Open Measurement SDK (can't be had here): one ad's measurement session. It can be made only
// once Omid is active, runs from start to finish, and measures the view registered with it.
package com.iab.omid.library.crackletech.adsession;

import android.view.View;
import com.iab.omid.library.crackletech.Omid;

public final class AdSession {
    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    View adView;
    boolean started, finished, loaded, impression;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null || context == null) throw new IllegalArgumentException("null argument");
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (!finished) adView = view;
    }

    public void start() {
        if (!finished) started = true;
    }

    public void finish() {
        finished = true;
        adView = null;
    }

    public boolean isStarted() {
        return started && !finished;
    }

    public View getAdView() {
        return adView;
    }

    public boolean isNativeMediaEventsOwner() {
        return configuration.mediaEventsOwner == Owner.NATIVE;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
