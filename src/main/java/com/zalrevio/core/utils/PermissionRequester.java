/*
 * Asks Cordova only for the permissions that are still missing, and calls granted at once when
 * none are. Otherwise it stores the Callback under a fresh request code. The plugin's permission
 * result must then be passed to onResult, which removes the Callback and calls granted or denied.
 * request attaches the CallbackWrapper to the Callback so that the default denied can answer the
 * JS call.
 */
package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests runtime permissions through Cordova for one plugin and keeps each pending Callback
 * under its request code until the result arrives.
 */
public class PermissionRequester {

    private final Map<Integer, Callback> pending = new HashMap<>();
    /**
     * Counts up from 0, so a request code is unique only within this instance.
     */
    private int nextRequestCode;

    public void request(CordovaPlugin plugin, CallbackWrapper callbackWrapper, Callback callback,
                        String... permissions) {
        callback.callbackWrapper = callbackWrapper;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        int requestCode;
        // Taking and storing the code under one lock keeps two requests from receiving the same
        // code.
        synchronized (pending) {
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        plugin.cordova.requestPermissions(plugin, requestCode, missing.toArray(new String[0]));
    }

    /**
     * A cancelled request (no results) counts as refused.
     */
    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (pending) {
            callback = pending.remove(requestCode);
        }
        // Codes that are unknown or already handled are ignored.
        if (callback == null) {
            return;
        }
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED] refuse
            // RECORD_AUDIO, because a missing result counts as refused.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        // An empty grantResults, as when the request is cancelled, leads to denied with the names
        // in permissions, or with no names when that is empty too.
        if (refused.isEmpty() && grantResults.length > 0) {
            callback.granted();
        } else {
            callback.denied(refused.toArray(new String[0]));
        }
    }

    public abstract static class Callback {
        private CallbackWrapper callbackWrapper;

        public abstract void granted();

        /**
         * Answers the call with error 1100 naming the refused permissions.
         */
        public void denied(String[] permissions) {
            // Null when this Callback never went through request; then nothing is sent.
            if (callbackWrapper != null) {
                callbackWrapper.error(1100, "permission denied: " + TextUtils.join(",", permissions));
            }
        }
    }
}
