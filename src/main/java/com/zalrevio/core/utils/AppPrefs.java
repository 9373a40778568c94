/*
 * Stores the unpacked web content's version in the SharedPreferences it is given, and keeps
 * PrefsHelper's rule of a public constructor taking SharedPreferences.
 */
package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * App-wide saved values.
 */
public class AppPrefs {
    private static final String KEY_LOCAL_WEB_VERSION = "local_web_version";

    private final SharedPreferences preferences;

    public AppPrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The app version (versionName_versionCode) whose web content is unpacked, or null.
     */
    public String getLocalWebVersion() {
        return preferences.getString(KEY_LOCAL_WEB_VERSION, null);
    }

    public void setLocalWebVersion(String version) {
        // apply writes to disk in the background, but getLocalWebVersion sees the new value at
        // once.
        preferences.edit().putString(KEY_LOCAL_WEB_VERSION, version).apply();
    }
}
