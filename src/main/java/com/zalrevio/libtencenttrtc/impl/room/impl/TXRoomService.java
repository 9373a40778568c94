/*
 * Keeps one shared IM session for meetings. login starts the IM SDK with a listener that passes
 * connection events on to the registered callbacks, then logs in. createRoom or enterRoom then
 * records the room's group and whether this user owns it. Every later call reads that groupId and
 * isOwner state: destroyRoom needs both set, with ownership, and exitRoom uses them to decide
 * whether to quit the group. Results reach the ActionCallback as code 0 on success, or as the IM
 * error code and text otherwise.
 */
package com.zalrevio.libtencenttrtc.impl.room.impl;

import android.content.Context;

import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM side of a meeting: the login, and the room's group (its ID is the room ID). The anchor
 * creates and owns the group; the audience joins it. The owner keeps the group when leaving; only
 * destroyRoom dismisses it.
 */
public class TXRoomService {
    /**
     * Group type passed to createGroup for every room.
     */
    private static final String GROUP_TYPE = "AVChatRoom";
    /** IM error codes: the group ID is already used by this user; already a member. */
    private static final int ERR_GROUP_ID_USED_BY_SELF = 10025;
    private static final int ERR_ALREADY_MEMBER = 10013;
    /**
     * Created lazily in the synchronized getInstance, so every caller shares the same login and
     * room state.
     */
    private static TXRoomService instance;

    /**
     * A CopyOnWriteArrayList lets callbacks be added or removed while sdkListener is iterating
     * over it, without a ConcurrentModificationException.
     */
    private final List<V2TIMSDKListener> loginCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set true only by a successful login. Cleared by logout, by being kicked offline or by an
     * expired signature.
     */
    private boolean isLogin;
    /**
     * The room's group ID while in a room, and null otherwise. isEnterRoom tests only this.
     */
    private String groupId;
    /**
     * Read only while groupId is non-null. It is true when this user created the group, or found
     * it already created by themselves.
     */
    private boolean isOwner;

    /** Hands the IM connection and login events to every registered login callback. */
    private final V2TIMSDKListener sdkListener = new V2TIMSDKListener() {
        @Override
        public void onConnecting() {
            for (V2TIMSDKListener l : loginCallbacks) l.onConnecting();
        }

        @Override
        public void onConnectSuccess() {
            for (V2TIMSDKListener l : loginCallbacks) l.onConnectSuccess();
        }

        @Override
        public void onConnectFailed(int code, String error) {
            for (V2TIMSDKListener l : loginCallbacks) l.onConnectFailed(code, error);
        }

        @Override
        public void onKickedOffline() {
            // The flag is cleared before the callbacks run, so a callback that calls isLogin
            // already sees false.
            isLogin = false;
            for (V2TIMSDKListener l : loginCallbacks) l.onKickedOffline();
        }

        @Override
        public void onUserSigExpired() {
            isLogin = false;
            for (V2TIMSDKListener l : loginCallbacks) l.onUserSigExpired();
        }
    };

    public static synchronized TXRoomService getInstance() {
        if (instance == null) instance = new TXRoomService();
        return instance;
    }

    public void addLoginCallback(V2TIMSDKListener callback) {
        loginCallbacks.add(callback);
    }

    public void removeLoginCallback(V2TIMSDKListener callback) {
        loginCallbacks.remove(callback);
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isEnterRoom() {
        return groupId != null;
    }

    public void login(Context context, int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        // initSDK runs on every login call and registers sdkListener. A false return stops here
        // with -1, and login is never sent.
        if (!V2TIMManager.getInstance().initSDK(context, sdkAppId, new V2TIMSDKConfig(), sdkListener)) {
            callback.onCallback(-1, "init IM SDK failed");
            return;
        }
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                isLogin = true;
                callback.onCallback(0, "login success");
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        });
    }

    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        // State is cleared only once logout succeeds. On failure, isLogin and groupId stay as they
        // were.
        V2TIMManager.getInstance().logout(action(callback, () -> {
            isLogin = false;
            groupId = null;
        }));
    }

    public void createRoom(String roomId, TRTCMeetingCallback.ActionCallback callback) {
        // The room ID serves as both the group ID and the group name. The ID the SDK returns is
        // what gets recorded.
        V2TIMManager.getInstance().createGroup(GROUP_TYPE, roomId, roomId, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String id) {
                enter(id, true);
                callback.onCallback(0, "create room success");
            }

            @Override
            public void onError(int code, String desc) {
                // The owner opening the room again finds the group still there.
                if (code == ERR_GROUP_ID_USED_BY_SELF) {
                    // Reusing onSuccess with roomId records the existing group as owned. That lets
                    // destroyRoom dismiss it later.
                    onSuccess(roomId);
                } else {
                    callback.onCallback(code, desc);
                }
            }
        });
    }

    public void destroyRoom(TRTCMeetingCallback.ActionCallback callback) {
        // Without a room, or as a member who is not the owner, -1 is reported and no IM call is
        // made.
        if (groupId == null || !isOwner) {
            callback.onCallback(-1, "not the owner of a room");
            return;
        }
        // groupId is cleared only when the dismissal succeeds. isOwner is left as it was, but
        // nothing reads it while groupId is null.
        V2TIMManager.getInstance().dismissGroup(groupId, action(callback, () -> groupId = null));
    }

    public void enterRoom(String roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Joins the group with an empty join message.
        V2TIMManager.getInstance().joinGroup(roomId, "", new V2TIMCallback() {
            @Override
            public void onSuccess() {
                enter(roomId, false);
                callback.onCallback(0, "enter room success");
            }

            @Override
            public void onError(int code, String desc) {
                // Being a member already counts as entering, so a second enterRoom still records
                // the room and reports success.
                if (code == ERR_ALREADY_MEMBER) {
                    onSuccess();
                } else {
                    callback.onCallback(code, desc);
                }
            }
        });
    }

    public void exitRoom(TRTCMeetingCallback.ActionCallback callback) {
        // groupId is cleared before any IM call. The room therefore counts as left locally even if
        // quitGroup later fails and the callback gets an error.
        String id = groupId;
        groupId = null;
        // With no room, or as owner, nothing is sent to IM and success is reported at once.
        if (id == null || isOwner) {
            callback.onCallback(0, "exit room success");
        } else {
            V2TIMManager.getInstance().quitGroup(id, action(callback, null));
        }
    }

    private void enter(String roomId, boolean owner) {
        groupId = roomId;
        isOwner = owner;
    }

    /**
     * Adapts an ActionCallback to the IM callback. On success the optional state change runs
     * first, and then 0 and "success" are reported; onSuccess may be null. Errors pass through
     * unchanged.
     */
    private static V2TIMCallback action(TRTCMeetingCallback.ActionCallback callback, Runnable onSuccess) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                if (onSuccess != null) onSuccess.run();
                callback.onCallback(0, "success");
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        };
    }
}
