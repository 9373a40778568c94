/*
 * Opens a camera video monitor in PlayerActivity and reports its life cycle to JavaScript through
 * one kept callback. Success code 1 means the player was opened, code 3 means a control failed,
 * and code 2 carries the final result when the player returns. openVideoMonitor checks parameters
 * and media permissions, then starts the player for result. controlPtz sends PTZ settings to the
 * running player, and setAccessToken passes a token to EZOpenSDK. The isOpened and openCallback
 * fields tie the open call to onActivityResult, which answers that callback and allows another
 * open.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libyingshi.PlayerActivity;
import com.zalrevio.libyingshi.bean.StartParams;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YingshiMontiorPlugin extends RxBaseCordovaPlugin {
    /**
     * 视频是否播放中
     */
    private boolean isOpened = false;
    /**
     * The open call's callback, which the close result answers (later calls replace the base's callback).
     */
    private CallbackWrapper openCallback;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "openVideoMonitor":
                //播放视频
                JSONObject json = args.optJSONObject(0);
                if (json == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }
                StartParams startParams = GsonInit.fromJson(json.toString(), StartParams.class);
                // Token, app key and device serial must be non-empty. cameraNo is checked only for
                // presence in the raw JSON, not for its value.
                if (StrUtils.isEmpty(startParams.getAccessToken()) || StrUtils.isEmpty(startParams.getAppKey()) || StrUtils.isEmpty(startParams.getDeviceSerial()) || !json.has("cameraNo")) {
                    callback.paramsError("参数填写错误");
                    return true;
                }
                // Only one monitor at a time: isOpened stays true until the player result arrives.
                if (isOpened) {
                    callback.defError("不支持重复打开");
                    return true;
                }
                //转换为绝对路径
                startParams.setPath(FileManager.getAbsolutePath(startParams.getPath()));
                // API 33 and above need the granular image and video permissions, while older
                // versions need read external storage.
                String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermission(callback, new PermissionRequester.Callback() {
                            @Override
                            public void granted() {
                                // The failure hook is static on PlayerActivity. It reports error
                                // code and description when the SDK supplies them, and otherwise
                                // code -1 with the stack trace, all without closing the callback.
                                PlayerActivity.setOnControlFailureCallback(error -> {
                                    if (error instanceof BaseException) {
                                        ErrorInfo info = ((BaseException) error).getErrorInfo();
                                        if (info != null) {
                                            callback.keep(true).success(3, info.errorCode, info.description);
                                            return;
                                        }
                                    }
                                    callback.keep(true).success(3, -1, Log.getStackTraceString(error));
                                });
                                Intent intent = new Intent(activity, PlayerActivity.class);
                                intent.putExtra(PlayerActivity.EXTRA_START_PARAMS, startParams);
                                // Request code 1 is what onActivityResult matches to recognise the
                                // player closing.
                                cordova.startActivityForResult(YingshiMontiorPlugin.this, intent, 1);
                                // Marked open only after the activity is launched. A refused
                                // permission leaves isOpened false, so the call can be retried.
                                callback.keep(true).success(1, "open");
                                openCallback = callback;
                                isOpened = true;
                            }
                        }, permissions
                );
                break;
            case "controlPtz":
                // Ignored, with no callback answer, when no monitor is open. The params carry only
                // the PTZ flag and the tips text.
                if (isOpened) {
                    //控制云台
                    StartParams params = new StartParams();
                    params.setEnablePtz(args.optBoolean(0));
                    params.setUnablePtzTips(args.optString(1));
                    // Started with startActivity, not for result, so this launch never reaches
                    // onActivityResult.
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_START_PARAMS, params);
                    activity.startActivity(intent);
                }
                break;
            case "setAccessToken":
                //设置AccessToken
                String accessToken = args.optString(0);
                // The token is set on the SDK singleton without checks. An absent argument is read
                // by optString as an empty string.
                EZOpenSDK.getInstance().setAccessToken(accessToken);
                callback.success();
                break;
            default:
                // Returning false lets Cordova report the action as unknown.
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results without an intent are ignored entirely, so isOpened is not reset for them.
        if (requestCode == 1 && intent != null) {
            if (openCallback != null) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String result = intent.getStringExtra(PlayerActivity.EXTRA_RESULT);
                        // keep(false) closes the JavaScript callback after this final code-2
                        // result.
                        openCallback.keep(false).success(2, result);
                        break;
                    case Activity.RESULT_CANCELED:
                        String error = intent.getStringExtra(PlayerActivity.EXTRA_RESULT);
                        // A cancelled player is reported as an error carrying the same result
                        // extra as its message.
                        openCallback.defError(error);
                        break;
                }
            }
            // Cleared whether or not a callback was stored or a known result code came back, so a
            // new open is allowed.
            isOpened = false;
        }
    }
}
