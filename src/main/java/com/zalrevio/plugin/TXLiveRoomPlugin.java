/*
 * Bridges JavaScript room calls to a TRTCManager: it logs in and out, creates or enters a live
 * room, registers status and event listeners, and switches a room between public and private.
 * onExecute dispatches each action to a private method. Each method turns the JSON argument into a
 * params bean and hands the manager a wrapper around the Cordova callback. One manager instance is
 * shared from initialize until onDestroy, which releases it and sets the field to null. Activity
 * results reach the manager through onActivityResult.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.libmysofttrtc.TRTCManager;
import com.zalrevio.libmysofttrtc.bean.AnchorTRTCParams;
import com.zalrevio.libmysofttrtc.bean.AudienceTRTCParams;
import com.zalrevio.libmysofttrtc.bean.LoginParams;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 直播间音视频
 */
public class TXLiveRoomPlugin extends BaseCordovaPlugin {
    /**
     * Created in initialize and set to null in onDestroy, so every method that uses it may find it
     * null after teardown.
     */
    private TRTCManager trtcManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Activities the manager starts go through cordova.startActivityForResult with this plugin
        // as the receiver, so their results come back to onActivityResult below.
        trtcManager = new TRTCManager(cordova.getContext(), (intent, requestCode) -> cordova.startActivityForResult(TXLiveRoomPlugin.this, intent, requestCode));
    }

    @Override
    public void onDestroy() {
        if (trtcManager != null) {
            // The manager is told whether the hosting activity is a DaemonActivity. Clearing the
            // field afterwards turns later calls into the logged null-guard path instead of calls
            // on a destroyed manager.
            trtcManager.onDestroy(activity instanceof DaemonActivity);
            trtcManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        // Unknown actions fall through the switch, and the callback is never answered.
        switch (action) {
            case "login":
                login(args, callback);
                break;
            case "logout":
                logout(callback);
                break;
            case "createRoom":
                createRoom(args, callback);
                break;
            case "enterRoom":
                enterRoom(args, callback);
                break;
            // The two listener actions keep their callback open, so each later status or event is
            // delivered through the same JavaScript callback.
            case "addStatusListener":
                setStatusCallback(callback);
                break;
            case "addEventListener":
                setEventCallback(callback);
                break;
            case "setPublic":
                setPublic(args);
                break;
        }
        // Returning true for every action, known or not, stops the base class from reporting an
        // unhandled action.
        return true;
    }

    /**
     * 腾讯云登录
     *
     * @param args     参数
     * @param callback 回调
     */
    private void login(JSONArray args, CallbackWrapper callback) {
        JSONObject json = args.optJSONObject(0);
        if (json == null) {
            callback.paramsError("params 不能为空");
            return;
        }
        // When the manager is gone, only a log line is written and the JavaScript callback gets no
        // answer.
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // The JSON is mapped onto LoginParams by Gson. Login settles the callback once, with no
        // payload.
        trtcManager.login(GsonInit.fromJson(json, LoginParams.class), new NormalActionCallback(callback));
    }

    /**
     * 腾讯云注销
     *
     * @param callback 回调
     */
    private void logout(CallbackWrapper callback) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        trtcManager.logout(new NormalActionCallback(callback));
    }

    /**
     * 创建房间
     *
     * @param args     参数
     * @param callback 回调
     */
    private void createRoom(JSONArray args, CallbackWrapper callback) {
        JSONObject json = args.optJSONObject(0);
        if (json == null) {
            callback.paramsError("params 不能为空");
            return;
        }
        // The room is created only after both camera and microphone permissions are granted. If
        // either is refused, the manager is never called here.
        requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        // The manager call is posted to the UI thread because the permission
                        // callback may arrive elsewhere. Any exception thrown while parsing or
                        // creating the room is sent back as a params error carrying the full stack
                        // trace.
                        runOnUiThread(() -> {
                            try {
                                trtcManager.createRoom(GsonInit.fromJson(json, AnchorTRTCParams.class), new KeepActionCallback(callback));
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.paramsError(Log.getStackTraceString(e));
                            }
                        });
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        );
    }

    /**
     * 进入房间
     *
     * @param args     参数
     * @param callback 回调
     */
    private void enterRoom(JSONArray args, CallbackWrapper callback) {
        JSONObject json = args.optJSONObject(0);
        if (json == null) {
            callback.paramsError("params 不能为空");
            return;
        }
        requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        runOnUiThread(() -> {
                            try {
                                // Same flow as createRoom, but the JSON is read as
                                // AudienceTRTCParams, and the kept callback carries every later
                                // result of the joined room.
                                trtcManager.enterRoom(GsonInit.fromJson(json, AudienceTRTCParams.class), new KeepActionCallback(callback));
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.paramsError(Log.getStackTraceString(e));
                            }
                        });
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        );
    }

    /**
     * 设置状态回调
     *
     * @param callback 回调
     */
    private void setStatusCallback(CallbackWrapper callback) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // A kept callback lets the manager report status changes repeatedly. A later call replaces
        // the listener inside the manager.
        trtcManager.setStatusCallback(new KeepActionCallback(callback));
    }

    /**
     * 设置事件回调
     *
     * @param callback 回调
     */
    private void setEventCallback(CallbackWrapper callback) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        trtcManager.setEventCallback(new KeepActionCallback(callback));
    }

    /**
     * 设置房间状态（公开/私密）
     *
     * @param args 参数
     */
    private void setPublic(JSONArray args) {
        if (trtcManager == null) {
            Timber.e("trtcManager is null");
            return;
        }
        // A missing or non-boolean first argument counts as private (false). No callback is
        // answered for this action.
        boolean isPublic = args.optBoolean(0, false);
        this.runOnUiThread(() -> {
            // Runs on the UI thread, and the manager is read again at run time rather than checked
            // for null inside the lambda.
            trtcManager.updatePublic(isPublic);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (trtcManager != null) {
            // Forwards every result, whatever its request code, so the manager can match the codes
            // it used when starting activities.
            trtcManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Wraps a callback that stays open: each success passes the manager's id and values through,
     * and failures do not close it either.
     */
    private static class KeepActionCallback implements TRTCManager.ActionCallback {
        private final CallbackWrapper callback;

        public KeepActionCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void success(int id, Object... args) {
            callback.keep(true).success(id, args);
        }

        @Override
        public void fail(int code, String error) {
            callback.keep(true).error(code, error);
        }
    }

    /**
     * Wraps a one-shot callback for login and logout: success closes it with no data.
     */
    private static class NormalActionCallback implements TRTCManager.ActionCallback {
        private final CallbackWrapper callback;

        public NormalActionCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void success(int id, Object... args) {
            // The id and args supplied by the manager are dropped, so JavaScript only learns that
            // the call succeeded.
            callback.success();
        }

        @Override
        public void fail(int code, String error) {
            callback.error(code, error);
        }
    }
}
