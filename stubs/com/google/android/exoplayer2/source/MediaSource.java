// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import java.io.IOException;

/** Media that the player prepares: on a loading thread, it reads what the timeline needs. */
public interface MediaSource {
    Timeline prepareSource() throws IOException;
}
