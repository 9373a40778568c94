/*
 * Opens a stream video player screen from a Cordova call and relays the player's events back to
 * the page. open checks the URL, turns the optional options object into OptionsParams through Gson
 * and starts StreamVideoActivity. The plugin joins the default EventBus in initialize and leaves
 * it in onDestroy; in between, onEvent runs on the main thread and turns each StreamEvent into a
 * numbered reply on the plugin's callback.
 */
package com.zalrevio.plugin.mstreamplayer;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.streamlib.StreamEvent;
import com.zalrevio.streamlib.StreamVideoActivity;
import com.zalrevio.streamlib.bean.OptionsParams;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MStreamPlayer extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Without this registration onEvent is never called; the matching unregister in onDestroy
        // stops the bus from holding this plugin after it is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackWrapper callback) {
        if (action.equals("open")) {
            open(args, callback);
            return true;
        }
        return false;
    }

    private void open(JSONArray args, CallbackWrapper callback) {
        try {
            // getString(0) throws JSONException when there is no first argument, which leads to
            // the same status 1, code 1001 reply as an empty URL.
            String url = args.getString(0);
            if (TextUtils.isEmpty(url)) {
                callback.success(1, 1001, "url不能为空");
                return;
            }
            // 创建 OptionsParams
            OptionsParams params = null;
            // A missing or non-object second argument leaves params null, and the player is
            // started without options.
            JSONObject optionObj = args.optJSONObject(1);
            if (optionObj != null) {
                params = GsonInit.fromJson(optionObj.toString(), OptionsParams.class);
            }

            // 打开播放器
            StreamVideoActivity.start(activity, url, params);
        } catch (JSONException e) {
            callback.success(1, 1001, "mediaUrls is empty");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StreamEvent event) {
        // Every event keeps the callback open for further events except CLOSE, the last one.
        // Unknown codes are dropped.
        switch (event.code) {
            case StreamEvent.OPEN:
                Timber.d("onMediaEvent: OPEN");
                callback.keep(true).success(0, "open success");
                break;
            case StreamEvent.ERROR:
                Timber.d("onMediaEvent: ERROR");
                callback.keep(true).success(1, 1001, event.obj);
                break;
            case StreamEvent.CLOSE:
                Timber.d("onMediaEvent: CLOSE");
                callback.success(2, "close");
                break;
            case StreamEvent.ACTIONS_CHANGE:
                Timber.d("onMediaEvent: ACTIONS_CHANGE");
                callback.keep(true).success(3, event.obj);
                break;
            case StreamEvent.ACTIONS_FINISH:
                Timber.d("onMediaEvent: ACTIONS_FINISH");
                callback.keep(true).success(4, event.obj);
                break;
            case StreamEvent.ZOOM:
                Timber.d("onMediaEvent: ZOOM");
                callback.keep(true).success(5, event.obj);
                break;
        }
    }
}
