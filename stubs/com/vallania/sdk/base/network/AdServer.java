// Stand-in for the Maticoo ad SDK (an ad service that can't be had): its client of the Maticoo servers, which are the
// backend stand-in (the "backend" setting). A placement's ad is the backend's maticoo/ads/PLACEMENT_ID.json, asked
// with the load's extras as its query; no such file is no fill (20105). The ad's fields, all optional: "title",
// "description", "cta_text", "icon_url" and "image_url" (links to images), "click_url" (opened on a click),
// "countdown" and "ort" (see AdResponse), "scene" (the flow component that shows a full-screen ad, by its
// @SceneComponent name: "endcard1_display" by default), "reward" ({"name": ..., "amount": ...}), "width" and
// "height" (a banner's size in dp, 320x50 by default) and "trackers" (an object of lists of links, pinged at
// "trackImpression", "trackEndCardImpression" and "trackClick"). The SDK's init and its reports are posts to
// maticoo/init and maticoo/track.
package com.vallania.sdk.base.network;

import android.os.Handler;
import android.os.Looper;
import com.vallania.sdk.flow.model.ComponentError;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    /** Hears a placement's ad, or why there is none. */
    public interface Answer {
        void onAd(AdResponse ad);

        void onError(ComponentError error);
    }

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private AdServer() {
    }

    /** Fetches a placement's ad; answers on the main thread. */
    public static void request(String placementId, Map<String, Object> extras, Answer answer) {
        Handler main = new Handler(Looper.getMainLooper());
        background(() -> {
            ComponentError error;
            try {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, Object> extra : new TreeMap<>(extras).entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(extra.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(extra.getValue()), "UTF-8"));
                }
                String link = System.getProperty("backend") + "maticoo/ads/" + URLEncoder.encode(placementId, "UTF-8") + ".json" + query;
                try (InputStream in = new URL(link).openStream()) {
                    AdResponse ad = new AdResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    main.post(() -> answer.onAd(ad));
                    return;
                }
            } catch (FileNotFoundException e) {
                error = new ComponentError(20105, "No fill");
            } catch (JSONException e) {
                error = new ComponentError(20102, "Bad ad: " + e.getMessage());
            } catch (IOException e) {
                error = new ComponentError(20101, "Network error: " + e);
            }
            ComponentError failed = error;
            main.post(() -> answer.onError(failed));
        });
    }

    /** Runs work off the main thread, one piece after another, so reports reach the servers in order. */
    public static void background(Runnable work) {
        BACKGROUND.execute(work);
    }

    /** Posts a JSON body to a path of the servers. */
    public static void post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend") + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + path);
    }

    /** Fetches a link (a tracker), or into a file of the folder when one is given; answers the file. */
    public static File get(String link, File folder) throws IOException {
        try (InputStream in = new URL(link).openStream()) {
            if (folder == null) {
                in.readAllBytes();
                return null;
            }
            folder.mkdirs();
            File file = new File(folder, Integer.toHexString(link.hashCode()));
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
    }
}
