/*
 * Stand-in for the EZVIZ open SDK's log hook (not served): the stand-in's own log lines go to
 * the callback that the app sets.
 */
package com.videogo.util;

public class LogUtil {
    private static volatile LogCallback sCallback;

    public static void setLogCallback(LogCallback callback) {
        sCallback = callback;
    }

    public static void d(String tag, String line) {
        LogCallback callback = sCallback;
        if (callback != null) {
            callback.onLog(tag, line);
        }
    }

    public interface LogCallback {
        void onLog(String tag, String line);
    }
}
