// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import java.io.IOException;

/** Plays the wrapped source the given number of times. */
public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;
    private final int loopCount;

    public LoopingMediaSource(MediaSource childSource, int loopCount) {
        this.childSource = childSource;
        // There is no check here; ExoPlayer requires loopCount above zero.
        this.loopCount = loopCount;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        Timeline child = childSource.prepareSource();
        return new Timeline(child.periodDurationMs, (long) child.periodCount * loopCount);
    }
}
