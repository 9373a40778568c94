/*
 * Binds every subclass to the main looper, so its messages are handled on the UI thread; authError
 * does nothing unless a subclass overrides it.
 */
package com.zalrevio.liblecheng.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the main looper for business results; subclasses override authError to handle a
 * failed authorisation.
 */
public abstract class BaseHandler extends Handler {

    protected BaseHandler() {
        super(Looper.getMainLooper());
    }

    public void authError(Message msg) {
    }
}
