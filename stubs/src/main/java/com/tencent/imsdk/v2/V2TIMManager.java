package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Tencent IM SDK class com.tencent.imsdk.v2.V2TIMManager (not served for the JVM:
 * the SDK ships only as Android native libraries, and its server cannot be had). The server is
 * kept in this process: who is logged in, which groups exist, who owns them and who is in them.
 * Results come back on the main thread, as the SDK delivers them. A userSig is taken as given:
 * there is no secret here to check it against.
 */
public class V2TIMManager {
    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_SVR_GROUP_NOT_FOUND = 10010;
    static final int ERR_SVR_GROUP_PERMISSION_DENIED = 10007;
    static final int ERR_SVR_GROUP_ALLREADY_MEMBER = 10013;
    static final int ERR_SVR_GROUP_GROUPID_IN_USED = 10021;
    static final int ERR_SVR_GROUP_GROUPID_IN_USED_FOR_SUPER = 10025;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMGroupManager GROUP_MANAGER = new V2TIMGroupManager();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Map<String, V2TIMGroupInfo> groups = new HashMap<>();
    private final Map<String, Set<String>> groupMembers = new HashMap<>();
    private int sdkAppID;
    private String loginUser;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        if (sdkAppID <= 0) return false;
        this.sdkAppID = sdkAppID;
        if (listener != null) {
            post(listener::onConnecting);
            post(listener::onConnectSuccess);
        }
        return true;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (sdkAppID == 0) {
            post(() -> callback.onError(ERR_SDK_NOT_INITIALIZED, "sdk not initialized"));
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            post(() -> callback.onError(ERR_INVALID_PARAMETERS, "userID and userSig are needed"));
        } else {
            loginUser = userID;
            post(callback::onSuccess);
        }
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        post(callback::onSuccess);
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        if (loginUser == null) {
            post(() -> callback.onError(ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        V2TIMGroupInfo old = groups.get(groupID);
        if (old != null) {
            boolean own = loginUser.equals(old.owner);
            post(() -> callback.onError(own ? ERR_SVR_GROUP_GROUPID_IN_USED_FOR_SUPER : ERR_SVR_GROUP_GROUPID_IN_USED, "group ID " + groupID + " is in use"));
            return;
        }
        // An empty or null groupID is stored as given in this stub, whereas the Tencent IM SDK has
        // the server assign an ID and passes that to onSuccess.
        groups.put(groupID, new V2TIMGroupInfo(groupID, groupType, groupName, loginUser));
        groupMembers.put(groupID, new HashSet<>());
        groupMembers.get(groupID).add(loginUser);
        post(() -> callback.onSuccess(groupID));
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        Integer error = check(groupID, false);
        if (error == null && !groupMembers.get(groupID).add(loginUser)) error = ERR_SVR_GROUP_ALLREADY_MEMBER;
        answer(error, callback);
    }

    /** The owner cannot quit; the group goes only when the owner dismisses it. */
    public void quitGroup(String groupID, V2TIMCallback callback) {
        Integer error = check(groupID, false);
        if (error == null && loginUser.equals(groups.get(groupID).owner)) error = ERR_SVR_GROUP_PERMISSION_DENIED;
        if (error == null) groupMembers.get(groupID).remove(loginUser);
        answer(error, callback);
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        Integer error = check(groupID, true);
        if (error == null) {
            groups.remove(groupID);
            groupMembers.remove(groupID);
        }
        answer(error, callback);
    }

    private Integer check(String groupID, boolean ownerOnly) {
        if (loginUser == null) return ERR_SDK_NOT_LOGGED_IN;
        V2TIMGroupInfo group = groups.get(groupID);
        if (group == null) return ERR_SVR_GROUP_NOT_FOUND;
        return ownerOnly && !loginUser.equals(group.owner) ? ERR_SVR_GROUP_PERMISSION_DENIED : null;
    }

    private static void answer(Integer error, V2TIMCallback callback) {
        if (error == null) post(callback::onSuccess);
        else post(() -> callback.onError(error, "error " + error));
    }

    V2TIMGroupInfo group(String groupID) {
        return groups.get(groupID);
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
