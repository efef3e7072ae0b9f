// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import java.io.FileInputStream;
import java.net.URLConnection;

/** Opens files, content URIs and http(s) URLs, the latter with the given user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals("file")) return new FileInputStream(uri.getPath());
            if (scheme.startsWith("http")) {
                URLConnection connection = new java.net.URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                return connection.getInputStream();
            }
            // Asset URIs also go to the resolver here; ExoPlayer reads them from the app's assets.
            return context.getContentResolver().openInputStream(uri);
        };
    }
}
