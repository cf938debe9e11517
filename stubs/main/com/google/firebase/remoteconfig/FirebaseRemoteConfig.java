// Stand-in for Firebase Remote Config, a remote-config service that is not served as a jar here.
// There is no server to fetch from: fetchAndActivate completes successfully, and every key has the
// value that an unset key has, "" (false as a boolean).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>(true, null);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue("");
    }
}
