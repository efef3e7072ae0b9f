// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2;

/** What the prepared source holds: periods of one duration, played one after the other. */
public final class Timeline {
    public final long periodDurationMs;
    public final long periodCount;

    public Timeline(long periodDurationMs, long periodCount) {
        this.periodDurationMs = periodDurationMs;
        this.periodCount = periodCount;
    }
}
