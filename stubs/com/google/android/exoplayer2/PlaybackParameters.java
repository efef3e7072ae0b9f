// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2;

/** The speed of playback. */
public final class PlaybackParameters {
}
