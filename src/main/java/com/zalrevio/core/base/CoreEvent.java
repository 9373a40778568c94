/*
 * Bundles a code and a message into a CoreEvent and posts it on the default EventBus, where each
 * subscriber receives it on the thread its @Subscribe mode asks for.
 */
package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * Event posted on the default EventBus, e.g. code 100 with "checkClose", "timeoutClose" or
 * "whiteScreen" when the start page has been checked.
 */
public class CoreEvent {
    public int code;
    public String msg;

    public static void post(int code, String msg) {
        CoreEvent coreEvent = new CoreEvent();
        coreEvent.code = code;
        coreEvent.msg = msg;
        EventBus.getDefault().post(coreEvent);
    }
}
