/*
 * Builds an event carrying an integer code, one of the constants below, and an optional payload,
 * and posts it on the default EventBus for any subscriber to handle.
 */
package com.zalrevio.streamlib;

import org.greenrobot.eventbus.EventBus;

public class StreamEvent {
    public int code;
    public Object obj;

    public final static int OPEN = 0;
    public final static int ERROR = 1;
    public final static int CLOSE = 2;
    public final static int ACTIONS_CHANGE = 3;
    public final static int ACTIONS_FINISH = 4;
    public final static int ZOOM = 5;

    public static void post(int code) {
        post(code, null);
    }

    public static void post(int code, Object obj) {
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.code = code;
        streamEvent.obj = obj;
        EventBus.getDefault().post(streamEvent);
    }
}
