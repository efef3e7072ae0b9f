// Stand-in for the Maticoo ad SDK (an ad service that can't be had): a banner's placement and options. The stand-in
// does not refresh banners, whatever the option says.
package com.maticoo.sdk.ad.banner;

public class BannerAdOptions {
    final String placementId;
    final boolean canCloseAd;

    private BannerAdOptions(String placementId, boolean canCloseAd) {
        this.placementId = placementId;
        this.canCloseAd = canCloseAd;
    }

    public static class Builder {
        private final String placementId;
        private boolean canCloseAd;

        public Builder(String placementId) {
            this.placementId = placementId;
        }

        public Builder setAutoRefresh(boolean autoRefresh) {
            return this;
        }

        public Builder setCanCloseAd(boolean canCloseAd) {
            this.canCloseAd = canCloseAd;
            return this;
        }

        public BannerAdOptions build() {
            return new BannerAdOptions(placementId, canCloseAd);
        }
    }
}
