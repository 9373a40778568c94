/*
 * Gives the project's plugins one place for the calling activity, the current call's data and a
 * shared PermissionRequester. Cordova calls initialize once and execute for each call. execute
 * refreshes activity and overwrites params and callback, so a plugin that answers later must keep
 * its own reference if another call can come in between. Permission results come back through
 * onRequestPermissionResult to the same requester.
 */
package com.zalrevio.core.base;

import android.app.Activity;

import com.zalrevio.core.utils.PermissionRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the project's plugins. execute keeps the call's arguments and its CallbackContext,
 * wrapped in a CallbackWrapper, in the fields params and callback, then hands on to onExecute.
 */
public class BaseCordovaPlugin extends CordovaPlugin {
    protected Activity activity;
    /**
     * The last call's callback.
     */
    protected CallbackWrapper callback;
    /**
     * The last call's arguments.
     */
    protected JSONArray params;

    private final PermissionRequester permissionRequester = new PermissionRequester();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Taken again on every call, not only in initialize, so it is the activity of the current
        // call.
        activity = cordova.getActivity();
        params = args;
        callback = new CallbackWrapper(callbackContext);
        // The wrapper passed on is the same object stored in callback.
        return onExecute(action, args, callback);
    }

    /**
     * Returns false for an action the plugin does not know, which Cordova answers as an invalid
     * action.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        return false;
    }

    public void runOnUiThread(Runnable runnable) {
        // Uses cordova's current activity, not the activity field.
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Calls callback.granted() at once when every permission is held, else asks for the missing
     * ones; a refusal goes to callback.denied, whose default answers through callbackWrapper.
     */
    public void requestPermission(CallbackWrapper callbackWrapper, PermissionRequester.Callback callback,
                                  String... permissions) {
        permissionRequester.request(this, callbackWrapper, callback, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The request code and both arrays are passed to the requester unchanged.
        permissionRequester.onResult(requestCode, permissions, grantResults);
    }
}
