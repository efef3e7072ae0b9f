// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.core.ad;

/** What an ad request goes with: the ad response of a bid. */
public class AdRequestParams {
    private final String adResponse;

    private AdRequestParams(String adResponse) {
        this.adResponse = adResponse;
    }

    public String getAdResponse() {
        return adResponse;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String adResponse;

        public Builder setAdResponse(String adResponse) {
            this.adResponse = adResponse;
            return this;
        }

        public AdRequestParams build() {
            return new AdRequestParams(adResponse);
        }
    }
}
