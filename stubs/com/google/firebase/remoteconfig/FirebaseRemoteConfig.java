// Stand-in for Firebase (can't be had here): called members only.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * An app's Remote Config: its values come from the backend stand-in (the "backend" setting), which serves a
 * project's values as firebase/PROJECT_ID/remoteconfig.json, a JSON object of strings; no such file is no
 * values. A fetch within the minimum interval of the last one keeps the values it has.
 */
public final class FirebaseRemoteConfig {
    private static final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();

    private final FirebaseApp app;
    private final Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
    private long minimumFetchIntervalMillis = 12 * 3600 * 1000L;
    private long lastFetch = -1;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance(FirebaseApp app) {
        FirebaseRemoteConfig config = instances.get(app.getName());
        if (config == null) {
            config = new FirebaseRemoteConfig(app);
            instances.put(app.getName(), config);
        }
        return config;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000;
        Task<Void> task = new Task<>();
        task.finish(null, null);
        return task;
    }

    /** Fetches the values and makes them the active ones; answers whether any changed. */
    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        new Thread(() -> {
            synchronized (this) {
                if (lastFetch >= 0 && System.currentTimeMillis() - lastFetch < minimumFetchIntervalMillis) {
                    task.finish(false, null);
                    return;
                }
            }
            String link = System.getProperty("backend") + "firebase/" + app.getOptions().getProjectId() + "/remoteconfig.json";
            Map<String, FirebaseRemoteConfigValue> fetched = new HashMap<>();
            try (InputStream in = new java.net.URL(link).openStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, new FirebaseRemoteConfigValue(json.getString(key)));
                }
            } catch (FileNotFoundException e) {
                // no values for this project
            } catch (Exception e) {
                task.finish(null, e);
                return;
            }
            synchronized (this) {
                boolean changed = !fetched.keySet().equals(values.keySet());
                for (Map.Entry<String, FirebaseRemoteConfigValue> entry : fetched.entrySet()) {
                    FirebaseRemoteConfigValue old = values.get(entry.getKey());
                    changed |= old == null || !old.asString().equals(entry.getValue().asString());
                }
                values.clear();
                values.putAll(fetched);
                lastFetch = System.currentTimeMillis();
                task.finish(changed, null);
            }
        }, "RemoteConfig").start();
        return task;
    }

    public synchronized String getString(String key) {
        FirebaseRemoteConfigValue value = values.get(key);
        return value == null ? "" : value.asString();
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(values);
    }
}
