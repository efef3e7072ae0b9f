// Stand-in for the IAB Open Measurement SDK (can't be had here): a session's loaded and impression events. Each is
// taken once, on a started session whose impression the app (native) owns; a video's loaded event brings its
// properties.
package com.iab.omid.library.crackletech.adsession;

import com.iab.omid.library.crackletech.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (!session.configuration.isNativeImpressionOwner()) throw new IllegalStateException("Impression owner is not native");
        return new AdEvents(session);
    }

    public void loaded(VastProperties properties) {
        if (properties == null) throw new IllegalArgumentException("VastProperties is null");
        loaded();
    }

    public void loaded() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (session.loaded) throw new IllegalStateException("Loaded event can only be sent once");
        session.loaded = true;
    }

    public void impressionOccurred() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (session.impression) throw new IllegalStateException("Impression event can only be sent once");
        session.impression = true;
    }
}
