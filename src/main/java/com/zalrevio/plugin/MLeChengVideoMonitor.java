/*
 * Opens a device video monitoring screen from JavaScript and relays events between that screen and
 * the page. openVideoMonitor checks the token and device id, asks for media and audio permissions,
 * starts DeviceOnlineMediaPlayActivity with request code 1 and keeps the callback open with OPEN.
 * While the screen is open, controlPtz posts PTZ settings to it over EventBus, and PTZ requests
 * from the screen come back as ACTIONS messages. The screen's result ends the session with CLOSE
 * or an error and clears isOpened.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.liblecheng.DeviceOnlineMediaPlayActivity;
import com.zalrevio.liblecheng.openapi.ClassInstanceManager;
import com.zalrevio.liblecheng.openapi.entity.ControlMovePTZData;
import com.zalrevio.liblecheng.openapi.entity.DeviceDetailListData;
import com.zalrevio.liblecheng.tools.MediaPlayHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乐橙监控
 */
public class MLeChengVideoMonitor extends RxBaseCordovaPlugin {

    private static final int OPEN = 1;
    private static final int CLOSE = 2;
    private static final int ACTIONS = 3;

    /**
     * Set once the screen is started after permission, and cleared in onActivityResult. It blocks
     * a second open and gates controlPtz.
     */
    private boolean isOpened = false;
    private CallbackWrapper openCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
        MediaPlayHelper.initContext(cordova.getContext());
        ClassInstanceManager.newInstance().init(cordova.getActivity());
    }

    @Override
    protected boolean onExecute(String action, JSONArray params,
            CallbackWrapper callback) throws JSONException {
        // The arguments are stored in the shared params field, which the action methods read.
        this.params = params;
        switch (action) {
            case "openVideoMonitor":
                openVideoMonitor(callback);
                break;
            case "controlPtz":
                controlPtz(callback);
                break;
        }
        return true;
    }

    private void controlPtz(CallbackWrapper callback) throws JSONException {
        // With no screen open the settings are dropped, but the call still reports success.
        // enablePtz and unablePtzTips are read with getBoolean and getString, so a missing key
        // throws JSONException out of onExecute.
        if (isOpened) {
            DeviceDetailListData.ResponseData.DeviceListBean actionsBean = new DeviceDetailListData.ResponseData.DeviceListBean();
            JSONObject jsonParams = params.optJSONObject(0);
            actionsBean.enablePtz = jsonParams.getBoolean("enablePtz");
            actionsBean.unablePtzTips = jsonParams.getString("unablePtzTips");
            EventBus.getDefault().post(actionsBean);
        }
        callback.success();
    }

    private boolean openVideoMonitor(CallbackWrapper callback) {
        JSONObject jsonObject = params.optJSONObject(0);
        if (jsonObject == null) {
            callback.paramsError("params不能为空");
            return true;
        }
        // The whole first argument is parsed into the bean that is handed to the screen as an
        // Intent extra.
        final DeviceDetailListData.ResponseData.DeviceListBean startParams = GsonInit.fromJson(
                jsonObject.toString(),
                DeviceDetailListData.ResponseData.DeviceListBean.class);
        if (isOpened) {
            callback.defError("不支持重复打开");
            return true;
        }
        // openCallback is replaced here, before the token and device id checks.
        openCallback = callback;
        if (TextUtils.isEmpty(startParams.accessToken)) {
            callback.paramsError("accessToken不能为空");
            return true;
        }
        if (TextUtils.isEmpty(startParams.deviceID)) {
            callback.paramsError("deviceID不能为空");
            return true;
        }
        // The optional path is made absolute through FileManager before it reaches the screen.
        if (startParams.path != null) {
            startParams.path = FileManager.getAbsolutePath(startParams.path);
        }
        String[] permissions;
        // Android 13 (TIRAMISU) and later ask for the separate image and video media permissions,
        // and older versions ask to read external storage. Both ask for RECORD_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.RECORD_AUDIO};
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO};
        }
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                Intent intent = new Intent(activity,
                        DeviceOnlineMediaPlayActivity.class);
                intent.putExtra(DeviceOnlineMediaPlayActivity.DEVICE_DETAIL, startParams);
                cordova.startActivityForResult(MLeChengVideoMonitor.this,
                        intent, 1);
                callback.keep(true).success(OPEN, "open");
                // isOpened is set only after permission is granted, so a denied request leaves the
                // plugin free to open again.
                isOpened = true;
            }
        }, permissions);

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // An OK result closes openCallback with CLOSE and the screen's result text, and a cancel
        // reports that text as an error. Either way isOpened is cleared, so the screen can be
        // opened again.
        if (requestCode == 1 && intent != null) {
            if (callback != null) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String result = intent.getStringExtra(
                                DeviceOnlineMediaPlayActivity.EXTRA_RESULT);
                        openCallback.keep(false).success(CLOSE, result);
                        break;
                    case Activity.RESULT_CANCELED:
                        String errorText = intent.getStringExtra(
                                DeviceOnlineMediaPlayActivity.EXTRA_RESULT);
                        openCallback.defError(errorText);
                        break;
                }
            }
            isOpened = false;
        }
    }

    /**
     * Runs on the main thread for each PTZ request the screen posts. The request is turned into
     * JSON and sent as ACTIONS on the still-open openCallback, and a conversion failure is
     * dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeChengActions(ControlMovePTZData.RequestData actions) {
        if (callback != null) {
            try {
                openCallback.keep(true)
                        .success(ACTIONS, GsonInit.toJSONObject(actions));
            } catch (JSONException e) {
                //ignore
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the EventBus register in initialize.
        EventBus.getDefault().unregister(this);
    }
}
