/*
 * Holds the two answer shapes of the meeting API: a code with a message, or the same plus a list
 * of remote members.
 */
package com.zalrevio.libtencenttrtc;

import java.util.List;

/**
 * Answers of the meeting calls. A code of 0 means success.
 */
public class TRTCMeetingCallback {

    public interface ActionCallback {
        void onCallback(int code, String msg);
    }

    public interface UserListCallback {
        void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list);
    }
}
