/*
 * Reads the app's own PackageInfo and ApplicationInfo for its version and debug state, and fills
 * in Cordova's webview preference when the config leaves it out.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The app's version and build type, and the web view engine preference.
 */
public class SystemHelper {

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // From API 28 the long code also carries versionCodeMajor in its high bits; older releases
        // only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * A release build is one that is not debuggable.
     */
    public static boolean isRelease(Context context) {
        // Release is judged by the debuggable flag alone, whatever the build type is called.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Uses the system WebView engine unless a "webview" preference names another.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        if (!preferences.contains("webview")) {
            // Stores the engine's full class name, which is the form Cordova's "webview"
            // preference takes.
            preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
