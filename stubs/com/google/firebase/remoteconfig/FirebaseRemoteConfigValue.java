// Stand-in for Firebase (can't be had here): called members only.
package com.google.firebase.remoteconfig;

/** One Remote Config value. */
public final class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
