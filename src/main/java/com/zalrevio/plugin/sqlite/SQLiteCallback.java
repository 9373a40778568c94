/*
 * A thin wrapper that passes each outcome unchanged to the CallbackWrapper it was built with:
 * success with or without a result, a parameter error with a message, or an exception.
 */
package com.zalrevio.plugin.sqlite;

import com.zalrevio.core.base.CallbackWrapper;

/**
 * The answers SQLitePlugin gives, sent through the call's CallbackWrapper.
 */
public class SQLiteCallback {

    private final CallbackWrapper callback;

    public SQLiteCallback(CallbackWrapper callback) {
        this.callback = callback;
    }

    public void success() {
        callback.success();
    }

    public void success(Object result) {
        callback.success(result);
    }

    public void paramsError(String msg) {
        callback.paramsError(msg);
    }

    public void defError(Exception e) {
        callback.defError(e);
    }
}
