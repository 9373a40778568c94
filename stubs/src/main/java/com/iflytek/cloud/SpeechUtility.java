/*
 * Stand-in for the iFlytek MSC SDK (not served): holds the "key=value,..." parameters (appid)
 * that the app registers before creating a recognizer. No cloud account is contacted.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final Map<String, String> params = new HashMap<>();

    private SpeechUtility(String params) {
        for (String pair : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params == null ? "" : params);
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }

    String getParameter(String key) {
        return params.get(key);
    }
}
