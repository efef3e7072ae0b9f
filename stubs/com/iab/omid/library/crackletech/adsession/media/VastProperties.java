// Stand-in for the IAB Open Measurement SDK (can't be had here): a video's properties for its loaded event: whether
// and when it can be skipped, whether it plays by itself, and where it plays.
package com.iab.omid.library.crackletech.adsession.media;

public final class VastProperties {
    final boolean skippable, autoPlay;
    final Float skipOffset;
    final Position position;

    private VastProperties(boolean skippable, Float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(false, null, autoPlay, position);
    }
}
