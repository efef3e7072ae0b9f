// Stand-in for the PubMatic OpenWrap SDK (an ad service that can't be had): called members only.
package com.pubmatic.sdk.openwrap.core.signal;

import com.pubmatic.sdk.common.POBAdFormat;

public class POBSignalConfig {
    private final POBAdFormat adFormat;

    private POBSignalConfig(POBAdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public POBAdFormat getAdFormat() {
        return adFormat;
    }

    public static class Builder {
        private final POBAdFormat adFormat;

        public Builder(POBAdFormat adFormat) {
            this.adFormat = adFormat;
        }

        public POBSignalConfig build() {
            return new POBSignalConfig(adFormat);
        }
    }
}
