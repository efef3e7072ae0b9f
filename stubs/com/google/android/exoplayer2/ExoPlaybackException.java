// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2;

/** Playback failed: the source could not be opened or read. */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
