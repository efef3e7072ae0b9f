// Stand-in for Firebase (can't be had here): called members only.
package com.google.firebase;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/** A named Firebase app and its options. */
public final class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** Registers an app under its name; a name can be registered once. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        FirebaseApp app = new FirebaseApp(name, options);
        apps.put(name, app);
        return app;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
