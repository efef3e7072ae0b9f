// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

/** How video assets play. */
public final class VideoOptions {
    public static final class Builder {
        /**
         * The flag is ignored here, unlike the library, which keeps it for how the video starts.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
