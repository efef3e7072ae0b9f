// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;
import java.util.LinkedHashMap;
import java.util.Map;

/** An Ad Manager request: custom targeting key-values and the details it sends with them. */
public class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(Map<String, String> customTargeting, Map<String, String> details) {
        super(customTargeting, details);
    }

    public static final class Builder {
        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private final Map<String, String> details = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            // Any content URL is taken here, while the library refuses a null, empty or over-long
            // one.
            details.put("content_url", contentUrl);
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            details.put("request_agent", requestAgent);
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            details.put("ppid", publisherProvidedId);
            return this;
        }

        /** The extras of one mediation network's adapter; its text and number values are sent. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    details.put(key, String.valueOf(value));
                }
            }
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new LinkedHashMap<>(customTargeting), new LinkedHashMap<>(details));
        }
    }
}
