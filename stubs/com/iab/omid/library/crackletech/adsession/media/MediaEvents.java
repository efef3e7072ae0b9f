// Stand-in for the IAB Open Measurement SDK (can't be had here): a video session's media events, with the SDK's
// checks: made for a started session whose media events the app (native) owns, before its loaded event; each
// event needs the session still running, and a volume between 0 and 1.
package com.iab.omid.library.crackletech.adsession.media;

import com.iab.omid.library.crackletech.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (!session.isNativeMediaEventsOwner()) throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        if (session.isLoaded()) throw new IllegalStateException("AdSession already loaded");
        return new MediaEvents(session);
    }

    private void running() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
    }

    private static void volume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("Invalid Media volume");
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0f) throw new IllegalArgumentException("Invalid Media duration");
        volume(mediaPlayerVolume);
        running();
    }

    public void firstQuartile() { running(); }

    public void midpoint() { running(); }

    public void thirdQuartile() { running(); }

    public void complete() { running(); }

    public void pause() { running(); }

    public void resume() { running(); }

    public void skipped() { running(); }

    public void volumeChange(float mediaPlayerVolume) {
        volume(mediaPlayerVolume);
        running();
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        running();
    }
}
