// Stand-in for Firebase Remote Config, a remote-config service that is not served as a jar here.
// There is no server to fetch from: values are published by a test's or a run's own call to
// setValue, and fetchAndActivate makes them active. After failNextFetch() the next fetch completes
// unsuccessfully. A key never set has the value that an unset key has, "" (false as a boolean).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new HashMap<>();
    private static boolean nextFetchFails;

    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** For tests and runs: the console publishes this value. */
    public static synchronized void setValue(String key, String value) {
        published.put(key, value);
    }

    /** For tests: the next fetch fails. */
    public static synchronized void failNextFetch() {
        nextFetchFails = true;
    }

    /** For tests: nothing published or active, and fetches succeed. */
    public static synchronized void reset() {
        published.clear();
        instance.active.clear();
        nextFetchFails = false;
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            if (nextFetchFails) {
                nextFetchFails = false;
                return new Task<>(false, new Exception("Remote Config fetch failed."));
            }
            active.clear();
            active.putAll(published);
            return new Task<>(true, null);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            String value = active.get(key);
            return new FirebaseRemoteConfigValue(value == null ? "" : value);
        }
    }
}
