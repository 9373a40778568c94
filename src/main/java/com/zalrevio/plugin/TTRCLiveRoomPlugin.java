/*
 * Bridges a live-room module built on TRTCManager to the JavaScript side: creating or entering a
 * room, listening for room events, toggling public visibility, muting remote audio, replacing the
 * room user list and showing toasts. The manager is built in initialize with a launcher that
 * starts activities through Cordova on this plugin, so their results return to onActivityResult
 * and are passed back to the manager. Most actions switch to the UI thread before touching the
 * manager, and creating or entering a room first needs camera and microphone permissions.
 * onDestroy tears the manager down and clears the field; after that, the guarded actions return
 * without a reply.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.libmysofttxrtc.TRTCManager;
import com.zalrevio.libmysofttxrtc.bean.AnchorTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.AudienceTRTCUserParams;
import com.zalrevio.libmysofttxrtc.utils.ManagerUserUtils;
import com.zalrevio.libmysofttxrtc.utils.WebViewHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class TTRCLiveRoomPlugin extends BaseCordovaPlugin {

    private TRTCManager trtcManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registering this plugin as the requester is what brings activity results back into this
        // plugin's onActivityResult below.
        trtcManager = new TRTCManager(cordova.getContext(),
                (intent, code) -> cordova.startActivityForResult(this, intent, code));
    }

    @Override
    public void onDestroy() {
        if (trtcManager != null) {
            // Tells the manager whether the hosting activity is a DaemonActivity. The field is
            // then nulled so the guarded actions stop calling a destroyed manager.
            trtcManager.onDestroy(activity instanceof DaemonActivity);
            trtcManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        // There is no default branch and the method always returns true: an unknown action is
        // accepted without any reply, just as closeRoom is.
        switch (action) {
            case "createRoom":
                createRoom(args, callback);
                break;
            case "enterRoom":
                enterRoom(args, callback);
                break;
            case "addEventListener":
                setEventCallback(callback);
                break;
            case "setPublic":
                setPublic(args);
                break;
            case "setLiveRoomUserList":
                // An empty or missing argument is rejected at once. Otherwise parsing runs on the
                // UI thread, and its boolean result picks success or paramsError.
                String userListStr = args.optString(0);
                if (TextUtils.isEmpty(userListStr)) {
                    callback.paramsError("参数为空");
                    break;
                }
                runOnUiThread(() -> {
                    if (ManagerUserUtils.getInstance().setLiveRoomUserList(userListStr)) {
                        callback.success();
                    } else {
                        callback.paramsError("参数解析失败");
                    }
                });
                break;
            case "closeRoom":
                // Skipped when the manager is gone. No reply is sent in either case.
                if (trtcManager != null) {
                    trtcManager.closeRoom();
                }
                break;
            case "muteRemoteAudio":
                muteRemoteAudio(args, callback);
                break;
            case "toast":
                toast(args);
                break;
        }
        return true;
    }

    private void createRoom(final JSONArray data, final CallbackWrapper callback) {
        final JSONObject params = data.optJSONObject(0);
        if (params == null) {
            callback.paramsError("params 不能为空");
            return;
        }
        // Both CAMERA and RECORD_AUDIO are requested, and this callback overrides only granted().
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                runOnUiThread(() -> {
                    try {
                        // The Cordova engine's view is set on WebViewHelper before every create. A
                        // Gson mapping failure or any other exception returns the full stack trace
                        // text as paramsError.
                        WebViewHelper.setWebView((WebView) webView.getEngine().getView());
                        trtcManager.createRoom(GsonInit.fromJson(params, AnchorTRTCUserParams.class), new KeepActionCallback(callback));
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.paramsError(Log.getStackTraceString(e));
                    }
                });
            }
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    private void enterRoom(final JSONArray data, final CallbackWrapper callback) {
        final JSONObject params = data.optJSONObject(0);
        if (params == null) {
            callback.paramsError("params 不能为空");
            return;
        }
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                runOnUiThread(() -> {
                    try {
                        WebViewHelper.setWebView((WebView) webView.getEngine().getView());
                        // Same flow as createRoom, except that the params map to
                        // AudienceTRTCUserParams and the manager's enterRoom is called.
                        trtcManager.enterRoom(GsonInit.fromJson(params, AudienceTRTCUserParams.class), new KeepActionCallback(callback));
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.paramsError(Log.getStackTraceString(e));
                    }
                });
            }
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    /**
     * 接口注册
     */
    private void setEventCallback(final CallbackWrapper callback) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // Each addEventListener call wraps the newest callback in a fresh KeepActionCallback and
        // hands it to the manager.
        trtcManager.setEventCallback(new KeepActionCallback(callback));
    }

    /**
     * 设置是否对外开启
     */
    private void setPublic(JSONArray args) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // A missing or non-boolean argument means false. optBoolean also accepts the strings
        // "true" and "false".
        final boolean isPublic = args.optBoolean(0, false);
        runOnUiThread(() -> trtcManager.updatePublic(isPublic));
    }

    /**
     * 设置是否静音远端音频
     */
    private void muteRemoteAudio(JSONArray args, final CallbackWrapper callback) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        final boolean mute = args.optBoolean(0, false);
        runOnUiThread(() -> trtcManager.muteRemoteAudio(cordova.getContext(), mute, new TRTCManager.ActionCallback() {
            @Override
            public void success(int code, Object... result) {
                // The first result element is cast to boolean, so the manager has to put a Boolean
                // there. Unlike KeepActionCallback, this callback does not call keep(true).
                callback.success((boolean) result[0]);
            }

            @Override
            public void fail(int code, String msg) {
                callback.error(code, msg);
            }
        }));
    }


    /**
     * 显示提示信息
     */
    private void toast(JSONArray args) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // The default "" together with the isEmpty check means a missing or empty message does
        // nothing and sends no reply.
        final String message = args.optString(0, "");
        if (TextUtils.isEmpty(message))
            return;
        runOnUiThread(() -> trtcManager.toast(message));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passed on after the base handling, and only while the manager exists, which is never
        // after onDestroy.
        if (trtcManager != null)
            trtcManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Calls keep(true) on the wrapper before every success and error. The code and the varargs
     * result are passed on unchanged. It serves createRoom, enterRoom and the event listener.
     */
    private static class KeepActionCallback implements TRTCManager.ActionCallback {

        private final CallbackWrapper callback;

        public KeepActionCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void success(int code, Object... result) {
            callback.keep(true).success(code, result);
        }

        @Override
        public void fail(int code, String msg) {
            callback.keep(true).error(code, msg);
        }
    }
}
