/*
 * Exposes a publish/subscribe message bus to Cordova JavaScript: onExecute maps the action names
 * publish, subscribe and remove onto MQBus.get(), and passes this plugin as the owner of
 * subscriptions. onDestroy hands the same plugin back to MQBus.get().remove when the plugin is
 * torn down. Each action reads a JSON object from the first argument and requires a non-empty
 * topic, then reports success or a failure message through the callback.
 */
package com.zalrevio.plugin.eventbus;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 消息队列插件 {@link MQBus}
 */
public class MQBusPlugin extends BaseCordovaPlugin {

    @Override
    public void onDestroy() {
        Timber.d("remove %s %s", this, MQBus.get().remove(this));
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        // Returns true for every action, unknown ones included, so failures reach JavaScript only
        // as a callback error, never as a false return.
        switch (action) {
            case "publish":
                publish(args, callback);
                break;
            case "subscribe":
                subscribe(args, callback);
                break;
            case "remove":
                remove(args, callback);
                break;
            default:
                callback.defError("not support " + action);
                break;
        }
        return true;
    }

    private void publish(JSONArray args, CallbackWrapper callback) {
        JSONObject params = args.optJSONObject(0);
        // A missing or non-object first argument becomes an empty object; optString then yields
        // empty strings, and the topic check below rejects the call.
        if (params == null) params = new JSONObject();
        String topic = params.optString("topic");
        String clientId = params.optString("clientId");
        String data = params.optString("args");
        if (TextUtils.isEmpty(topic)) {
            callback.paramsError("topic不能为空");
            return;
        }
        if (MQBus.get().publish(topic, clientId, data)) {
            callback.success();
        } else {
            callback.defError("发布失败");
        }
    }

    private void subscribe(JSONArray args, CallbackWrapper callback) {
        JSONObject params = args.optJSONObject(0);
        if (params == null) params = new JSONObject();
        String topic = params.optString("topic");
        String clientId = params.optString("clientId");
        if (TextUtils.isEmpty(topic)) {
            callback.paramsError("topic不能为空");
            return;
        }
        // The listener sends each delivered message to the same callback through keep(true), as
        // data.toString() or with no payload when data is null; if subscribe returns false, a
        // failure is reported instead.
        if (!MQBus.get().subscribe(this, topic, clientId, data -> {
            if (callback != null) {
                if (data == null) {
                    callback.keep(true).success();
                } else {
                    callback.keep(true).success(data.toString());
                }
            }
        })) {
            callback.defError("订阅失败");
        }
    }

    private void remove(JSONArray args, CallbackWrapper callback) {
        JSONObject params = args.optJSONObject(0);
        if (params == null) params = new JSONObject();
        String topic = params.optString("topic");
        String clientId = params.optString("clientId");
        if (TextUtils.isEmpty(topic)) {
            callback.paramsError("topic不能为空");
            return;
        }
        if (MQBus.get().remove(this, topic, clientId)) {
            callback.success();
        } else {
            callback.defError("移除订阅失败");
        }
    }
}
