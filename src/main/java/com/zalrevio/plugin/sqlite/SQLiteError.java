/*
 * Builds error JSON through CallbackWrapper.errorJSON. The exception form uses the exception's
 * message, or its class name when the message is null, so that form never passes a null msg.
 */
package com.zalrevio.plugin.sqlite;

import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONObject;

/**
 * Error JSON of a failed statement: {"code": code, "msg": message}.
 */
public class SQLiteError {

    public static JSONObject error(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }

    public static JSONObject error(int code, Exception e) {
        return error(code, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }
}
