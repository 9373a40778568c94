/*
 * Turns plugin results into Cordova PluginResults in one JSON shape. The success variants build
 * {"code", "data"} objects or send raw values, the error variants build {"code", "msg"}, and every
 * path ends in send. send applies the flag set by keep and then clears it, so a caller that wants
 * the JS callback to stay open must call keep(true) before each send. keep and send are both
 * synchronized on the wrapper, so a flag and the send it governs stay together. JSON failures
 * surface as IllegalArgumentException.
 */
package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Cordova's CallbackContext with the project's result format.
 * <ul>
 * <li>success(int code, Object... data) sends {"code": code, "data": X}: X is the single value,
 * a JSONArray of several values, or absent when there is none.</li>
 * <li>error(int code, String msg) sends {"code": code, "msg": msg} as an error.</li>
 * <li>keep(true) keeps the JS callback for the next send only.</li>
 * </ul>
 */
public class CallbackWrapper {
    private static final int CODE_DEF_ERROR = 1000;
    private static final int CODE_PARAMS_ERROR = 1001;

    private final CallbackContext callbackContext;
    /**
     * Cleared by every send, so only the send that follows keep(true) keeps the callback.
     */
    private boolean keepCallback;

    public CallbackWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Sets whether the JS callback stays open after the next send. It is reset after each send.
     */
    public synchronized CallbackWrapper keep(boolean keepCallback) {
        this.keepCallback = keepCallback;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK, (String) null));
    }

    /**
     * Sends the value itself. An Integer is taken as a code, as success(code) with no data.
     */
    public void success(Object data) {
        if (data instanceof Integer) {
            // Example: success(Integer.valueOf(200)) sends {"code":200} with no data key, not a
            // bare 200.
            success((int) (Integer) data, new Object[0]);
        } else {
            send(toResult(PluginResult.Status.OK, data));
        }
    }

    public void success(int code, Object... data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // Null or empty varargs leave "data" out, so success(0) sends {"code":0}. One value
            // goes in as itself. Two or more, e.g. success(0, "a", 1), give "data":["a",1].
            if (data != null && data.length == 1) {
                result.put("data", wrap(data[0]));
            } else if (data != null && data.length > 1) {
                JSONArray array = new JSONArray();
                for (Object value : data) {
                    array.put(wrap(value));
                }
                result.put("data", array);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(new PluginResult(PluginResult.Status.OK, result));
    }

    public void error(int code, String msg) {
        error(errorJSON(code, msg));
    }

    public void error(JSONObject error) {
        send(new PluginResult(PluginResult.Status.ERROR, error));
    }

    public void defError(String msg) {
        error(CODE_DEF_ERROR, msg);
    }

    public void defError(Exception e) {
        // Falls back to the class name so msg is never null for an exception that has no message.
        error(CODE_DEF_ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }

    public void paramsError(String msg) {
        error(CODE_PARAMS_ERROR, msg);
    }

    public static JSONObject errorJSON(int code, String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return error;
    }

    private synchronized void send(PluginResult result) {
        result.setKeepCallback(keepCallback);
        // Cleared before sending so the flag applies to this one result only.
        keepCallback = false;
        callbackContext.sendPluginResult(result);
    }

    private static Object wrap(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // JSONObject.wrap returns null for values it cannot map; their String.valueOf text is used
        // instead, so put never receives null.
        return wrapped != null ? wrapped : String.valueOf(value);
    }

    private static PluginResult toResult(PluginResult.Status status, Object data) {
        if (data == null) {
            return new PluginResult(status, (String) null);
        } else if (data instanceof Boolean) {
            return new PluginResult(status, (Boolean) data);
        } else if (data instanceof Number) {
            // PluginResult has no long or double form; the number is encoded as written.
            final String number;
            try {
                number = JSONObject.numberToString((Number) data);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            // The int 0 only selects a constructor; getMessage is overridden to return the
            // number's text, e.g. 12345678901L gives "12345678901" and 1.5 gives "1.5".
            return new PluginResult(status, 0) {
                @Override
                public String getMessage() {
                    return number;
                }
            };
        }
        Object wrapped = wrap(data);
        if (wrapped instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) wrapped);
        } else if (wrapped instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) wrapped);
        }
        // Strings, characters and any value that wrap did not turn into an object or array are
        // sent as their text.
        return new PluginResult(status, String.valueOf(data));
    }
}
