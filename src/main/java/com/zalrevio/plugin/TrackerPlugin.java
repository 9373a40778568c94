/*
 * Records app start-up timings and returns them to JavaScript through the getAppLaunchTime action.
 * AspectJ advice in KeyPoint runs before or after fixed framework methods: application attach,
 * DaemonActivity creation, the daemon's loadUrl, Cordova's loadUrl and page-finished. Each advice
 * adds a named event to one static map. The first event stored holds a wall-clock time, and each
 * later event holds the milliseconds elapsed since it. An event name is kept only the first time
 * it is seen.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerPlugin extends BaseCordovaPlugin {
    /**
     * Static, so the advice class and the plugin instance share it. Timings live for the whole
     * process.
     */
    private static final TrackEventMap sTrackEventMap = new TrackEventMap();

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("getAppLaunchTime".equals(action)) {
            // Locks the same monitor as TrackEventMap.put, so the JSON copy does not interleave
            // with a write.
            synchronized (sTrackEventMap) {
                callback.success(new JSONObject(sTrackEventMap));
            }
            return true;
        }
        return super.onExecute(action, args, callback);
    }

    /**
     * Each advice only records a key, and the time comes from TrackEventMap. Because repeated keys
     * are ignored, a second call of a woven method, such as a later loadUrl, does not move the
     * recorded time.
     */
    @Aspect
    public static class KeyPoint {
        @Before("execution(* com.zalrevio.core.APPContext.attachBaseContext(..))")
        public void appStartLaunch(JoinPoint point) {
            sTrackEventMap.put("appStartLaunch");
        }

        @Before("execution(* com.zalrevio.core.activity.DaemonActivity.onCreate(..))")
        public void appFinishLaunch(JoinPoint point) {
            sTrackEventMap.put("appFinishLaunch");
        }

        @Before("execution(* com.zalrevio.core.utils.DaemonAtyHelper.loadUrl(..))")
        public void wwwStartUnzip(JoinPoint point) {
            String savedVersion = PrefsHelper.getPrefs(AppPrefs.class).getLocalWebVersion();
            String assetVersion = SystemHelper.getVersionName(APPContext.get()) + "_" + SystemHelper.getAppVersionCode(APPContext.get());
            File index = new File(FileManager.getWwwDir(APPContext.get()), "index.html");
            // An unzip is marked only when the saved web version differs from the app version
            // (versionName_versionCode, as DaemonAtyHelper saves it), or when index.html is missing.
            if (!assetVersion.equals(savedVersion) || !index.exists()) {
                sTrackEventMap.put("wwwStartUnzip");
            }
        }

        @Before("execution(* org.apache.cordova.CordovaActivity.loadUrl(..))")
        public void webViewStartLoad(JoinPoint point) {
            // The unzip is counted as finished when the WebView begins loading, and only if an
            // unzip start was recorded.
            if (sTrackEventMap.containsKey("wwwStartUnzip")) {
                sTrackEventMap.put("wwwFinishUnzip");
            }
            sTrackEventMap.put("webviewStartLoad");
        }

        @After("execution(* org.apache.cordova.engine.SystemWebViewClient.onPageFinished(..))")
        public void webViewFinishLoad(JoinPoint point) {
            sTrackEventMap.put("webviewFinishLoad");
        }
    }

    /**
     * A HashMap of event name to time. startNs anchors the elapsed-time values on the monotonic
     * nanosecond clock.
     */
    private static final class TrackEventMap extends HashMap<String, Long> {
        private volatile long startNs = -1L;

        public synchronized void put(String key) {
            // Keeps the first time for each event name, so every event appears at most once.
            if (containsKey(key)) {
                return;
            }
            // Whichever event comes first sets the anchor and is stored as epoch milliseconds,
            // giving JavaScript an absolute base.
            if (startNs < 0) {
                startNs = System.nanoTime();
                sTrackEventMap.put(key, System.currentTimeMillis());
            } else {
                // Example: if the anchor was taken 1,234,567,890 ns ago, the offset converts to
                // 1234 ms, because toMillis truncates.
                long offset = System.nanoTime() - startNs;
                long milliseconds = TimeUnit.NANOSECONDS.toMillis(offset);
                sTrackEventMap.put(key, milliseconds);
            }
        }
    }
}
