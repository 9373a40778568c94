/*
 * Abstract handler base for the library's business calls; it passes authentication errors straight
 * to BaseHandler.
 */
package com.zalrevio.liblecheng.base;

import android.os.Message;

public abstract class LCBusinessHandler extends BaseHandler {

    protected LCBusinessHandler() {
        super();
    }

    @Override
    public void authError(Message msg) {
        super.authError(msg);
    }

}
