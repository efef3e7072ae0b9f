// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.decoder;

/** Decoder statistics. */
public final class DecoderCounters {
}
