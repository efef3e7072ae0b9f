// Stand-in for the Maticoo ad SDK (an ad service that can't be had): runs the flow's API calls. It has the one that
// the end card calls, Storage.downloadFile: it downloads params' file_url into the cache folder and answers the
// file, or null when the download fails.
package com.vallania.sdk.flow.api;

import android.content.Context;
import com.vallania.sdk.base.network.AdServer;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.EventCallback;
import java.io.File;
import java.io.IOException;

public class ApiRegistry {
    public static final ApiRegistry instance = new ApiRegistry();

    public void call(ApiCallConfig config, FlowContext context, EventCallback callback) {
        File cache = new File(((Context) context.get("activity")).getCacheDir(), "maticoo");
        Runnable download = () -> {
            File file = null;
            try {
                file = AdServer.get(String.valueOf(config.params.get("file_url")), cache);
            } catch (IOException e) {
                // answered as null
            }
            callback.onResult(config.api, file);
        };
        if (Boolean.TRUE.equals(config.async)) AdServer.background(download);
        else download.run();
    }
}
