// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.Map;

/**
 * A request for an ad: its custom targeting, which an ad's "targeting" must match, and the other details it
 * sends (content URL, request agent, publisher-provided id, network extras); all go in the request's query.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<String, String> customTargeting;
    final Map<String, String> details;

    protected AdRequest(Map<String, String> customTargeting, Map<String, String> details) {
        this.customTargeting = customTargeting;
        this.details = details;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(Collections.emptyMap(), Collections.emptyMap());
        }
    }
}
