/*
 * Answers the "checkSignature" action by comparing the app's signing SHA-1, read by
 * ComplianceUtils, with the expected value in the string resource "SIGNATURE_SHA1". The check runs
 * on the Cordova thread pool and reports true or false, and any exception goes back as an error
 * carrying its stack trace.
 */
package com.zalrevio.plugin;

import android.content.Context;
import android.util.Log;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.compliance.ComplianceUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 合规审查插件
 */
public class CompliancePlugin extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray params,
            CallbackWrapper callback) throws JSONException {
        // Unknown actions fall through the switch and still return true.
        switch (action) {
            case "checkSignature":
                checkSignature(callback);
                break;
        }
        return true;
    }

    private void checkSignature(CallbackWrapper callback) {
        Context context = cordova.getContext().getApplicationContext();
        cordova.getThreadPool().submit(() -> {
            try {
                String localSHA1 = ComplianceUtils.getSignature(context);
                String targetSHA1 = ResFinder.string(context, "SIGNATURE_SHA1");
                // The comparison ignores case, so upper- and lower-case hex forms of the same hash
                // match.
                callback.success(localSHA1.equalsIgnoreCase(targetSHA1));
            } catch (Exception e) {
                callback.defError(Log.getStackTraceString(e));
            }
        });
    }

}
