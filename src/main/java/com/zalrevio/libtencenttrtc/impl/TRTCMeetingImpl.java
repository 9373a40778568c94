/*
 * Pairs the IM room of TXRoomService with the TRTC room: create and enter settle the IM side
 * first, then enterTRTCRoom enters TRTC with the login credentials and holds the caller's answer
 * in enterCallback until onEnterRoom. trtcListener keeps userInfoMap in step with members
 * entering, leaving and toggling media, and relays each event to the delegate. Leaving or
 * destroying exits TRTC before the IM side, and the final answer then comes from TXRoomService.
 */
package com.zalrevio.libtencenttrtc.impl;

import android.content.Context;
import android.os.Bundle;

import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;
import com.zalrevio.libtencenttrtc.TRTCMeetingDef;
import com.zalrevio.libtencenttrtc.TRTCMeetingDelegate;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TRTCMeeting on the shared TRTCCloud and TXRoomService. The TRTC room and the IM group share the
 * room ID; the members seen in the TRTC room are the meeting's users.
 */
public class TRTCMeetingImpl extends TRTCMeeting {
    /**
     * Guarded by the class lock in sharedInstance and destroySharedInstance.
     */
    private static TRTCMeetingImpl instance;

    private final Context context;
    private final TRTCCloud trtcCloud;
    private final TXRoomService roomService = TXRoomService.getInstance();
    /**
     * LinkedHashMap keeps entry order, so lists come out in the order members entered; the map is
     * cleared on every enter and exit.
     */
    private final Map<String, TRTCMeetingDef.UserInfo> userInfoMap = new LinkedHashMap<>();
    private TRTCMeetingDelegate delegate;
    /**
     * Stored only by a successful login and read by enterTRTCRoom for the TRTC params.
     */
    private int sdkAppId;
    private String userId;
    private String userSig;
    /**
     * The answer owed for the pending enter, or null when none is pending.
     */
    private TRTCMeetingCallback.ActionCallback enterCallback;

    private final TRTCCloudListener trtcListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            // Taken and cleared before use, so a second onEnterRoom, or one after exitTRTCRoom,
            // answers nobody.
            TRTCMeetingCallback.ActionCallback callback = enterCallback;
            enterCallback = null;
            if (callback == null) return;
            // A positive result counts as success; otherwise the result itself becomes the
            // reported code.
            if (result > 0) {
                callback.onCallback(0, "enter room success");
            } else {
                // The IM side is left too, so the room is not half entered.
                roomService.exitRoom((code, msg) -> callback.onCallback((int) result, "enter TRTC room failed"));
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            if (delegate != null) delegate.onError(errCode, errMsg);
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // put replaces any existing entry, so a member who enters again starts with both media
            // flags false.
            userInfoMap.put(userId, new TRTCMeetingDef.UserInfo(userId));
            if (delegate != null) delegate.onUserEnterRoom(userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            userInfoMap.remove(userId);
            if (delegate != null) delegate.onUserLeaveRoom(userId);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            TRTCMeetingDef.UserInfo info = userInfoMap.get(userId);
            // Only members already in the map are updated, but the delegate hears every event.
            if (info != null) info.isVideoAvailable = available;
            if (delegate != null) delegate.onUserVideoAvailable(userId, available);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            TRTCMeetingDef.UserInfo info = userInfoMap.get(userId);
            if (info != null) info.isAudioAvailable = available;
            if (delegate != null) delegate.onUserAudioAvailable(userId, available);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            if (delegate == null) return;
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) delegate.onUserVolumeUpdate(info.userId, info.volume);
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            if (delegate != null) delegate.onNetworkQuality(localQuality, remoteQuality);
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            if (delegate != null) delegate.onRecvSEIMsg(userId, data);
        }
    };

    private TRTCMeetingImpl(Context context) {
        this.context = context;
        trtcCloud = TRTCCloud.sharedInstance(context);
        // Registered here and again on every enter; destroySharedInstance removes it.
        trtcCloud.setListener(trtcListener);
    }

    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (instance == null) instance = new TRTCMeetingImpl(context);
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            // Detaching the listener stops TRTC events from reaching the dropped instance; the
            // next sharedInstance builds a new one with an empty map.
            instance.trtcCloud.setListener(null);
            instance.delegate = null;
            instance = null;
        }
    }

    @Override
    public void setDelegate(TRTCMeetingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        // Credentials are kept only when the code is 0, and the caller gets TXRoomService's code
        // and message either way.
        roomService.login(context, sdkAppId, userId, userSig, (code, msg) -> {
            if (code == 0) {
                this.sdkAppId = sdkAppId;
                this.userId = userId;
                this.userSig = userSig;
            }
            callback.onCallback(code, msg);
        });
    }

    @Override
    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        roomService.logout(callback);
    }

    @Override
    public void createMeeting(int roomId, String streamId, String userDefineRecordId, TRTCMeetingCallback.ActionCallback callback) {
        // Checked before touching IM or TRTC; without a login the answer is -1 at once.
        if (!roomService.isLogin()) {
            callback.onCallback(-1, "not logged in");
            return;
        }
        // The IM group takes the room ID as text, so 123 becomes "123"; an IM failure answers with
        // its own code and TRTC is not entered.
        roomService.createRoom(String.valueOf(roomId), (code, msg) -> {
            if (code == 0) {
                enterTRTCRoom(roomId, streamId, userDefineRecordId, callback);
            } else {
                callback.onCallback(code, msg);
            }
        });
    }

    @Override
    public void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // TRTC is exited first, and the caller hears only the IM result.
        exitTRTCRoom();
        roomService.destroyRoom(callback);
    }

    @Override
    public void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        if (!roomService.isLogin()) {
            callback.onCallback(-1, "not logged in");
            return;
        }
        roomService.enterRoom(String.valueOf(roomId), (code, msg) -> {
            if (code == 0) {
                // Unlike createMeeting, no stream or recording names are passed here.
                enterTRTCRoom(roomId, null, null, callback);
            } else {
                callback.onCallback(code, msg);
            }
        });
    }

    @Override
    public void leaveMeeting(TRTCMeetingCallback.ActionCallback callback) {
        exitTRTCRoom();
        roomService.exitRoom(callback);
    }

    private void enterTRTCRoom(int roomId, String streamId, String userDefineRecordId, TRTCMeetingCallback.ActionCallback callback) {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = sdkAppId;
        params.userId = userId;
        params.userSig = userSig;
        params.roomId = roomId;
        params.streamId = streamId;
        params.userDefineRecordId = userDefineRecordId;
        // Cleared so that members of an earlier room don't linger.
        userInfoMap.clear();
        enterCallback = callback;
        // Set again so this entry's events reach trtcListener even if the shared TRTCCloud was
        // given another listener since construction.
        trtcCloud.setListener(trtcListener);
        // Uses the video-call scene; the answer arrives later through onEnterRoom.
        trtcCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    private void exitTRTCRoom() {
        // A pending enter answer is dropped, so a caller still waiting on an enter gets no reply
        // from onEnterRoom.
        enterCallback = null;
        userInfoMap.clear();
        trtcCloud.exitRoom();
    }

    @Override
    public void getUserInfo(String userId, TRTCMeetingCallback.UserListCallback callback) {
        List<TRTCMeetingDef.UserInfo> list = new ArrayList<>();
        // Answers at once with code 0; an unknown userId gives an empty list rather than an error.
        if (userId == null) {
            list.addAll(userInfoMap.values());
        } else if (userInfoMap.containsKey(userId)) {
            list.add(userInfoMap.get(userId));
        }
        callback.onCallback(0, "success", list);
    }

    @Override
    public Map<String, TRTCMeetingDef.UserInfo> getUserInfoMap() {
        // Callers can read the map but not change it, and they see later entries and exits.
        return Collections.unmodifiableMap(userInfoMap);
    }

    @Override
    public void startCameraPreview(boolean isFront, TXCloudVideoView view) {
        trtcCloud.startLocalPreview(isFront, view);
    }

    @Override
    public void stopCameraPreview() {
        trtcCloud.stopLocalPreview();
    }

    @Override
    public void switchCamera(boolean isFront) {
        trtcCloud.getDeviceManager().switchCamera(isFront);
    }

    @Override
    public void startMicrophone() {
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
    }

    @Override
    public void stopMicrophone() {
        trtcCloud.stopLocalAudio();
    }

    @Override
    public void setSpeaker(boolean useSpeaker) {
        // false routes audio to the earpiece.
        trtcCloud.getDeviceManager().setAudioRoute(useSpeaker ? TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone : TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece);
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView view, TRTCMeetingCallback.ActionCallback callback) {
        if (!userInfoMap.containsKey(userId)) {
            callback.onCallback(-1, userId + " is not in the room");
            return;
        }
        // Always the big stream; the answer is sent as soon as the view is started.
        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
        callback.onCallback(0, "success");
    }
}
