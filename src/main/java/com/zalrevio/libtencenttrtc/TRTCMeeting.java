/*
 * Declares the meeting API and hands out its single implementation through sharedInstance. login
 * must succeed before createMeeting or enterMeeting, which set up the IM group first and then
 * enter the TRTC room. The camera and microphone calls act on the shared TRTC engine, while
 * startRemoteView needs a member already seen in the room.
 */
package com.zalrevio.libtencenttrtc;

import android.content.Context;

import com.zalrevio.libtencenttrtc.impl.TRTCMeetingImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.Map;

/**
 * A meeting room over TRTC (audio and video) and IM (the room's group, owned by whoever created
 * it). Answers and events come on the main thread.
 */
public abstract class TRTCMeeting {

    /**
     * Every call returns the same TRTCMeetingImpl; only the first call's context is kept.
     */
    public static TRTCMeeting sharedInstance(Context context) {
        return TRTCMeetingImpl.sharedInstance(context);
    }

    public abstract void setDelegate(TRTCMeetingDelegate delegate);

    public abstract void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback);

    public abstract void logout(TRTCMeetingCallback.ActionCallback callback);

    /**
     * Creates the room's group and enters the room as its owner. streamId and userDefineRecordId
     * name the relayed stream and its recording; either may be empty.
     */
    public abstract void createMeeting(int roomId, String streamId, String userDefineRecordId, TRTCMeetingCallback.ActionCallback callback);

    /** Dismisses the room's group and leaves the room. */
    public abstract void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback);

    /**
     * Joins an existing group and then the TRTC room, passing no stream or recording names.
     */
    public abstract void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback);

    public abstract void leaveMeeting(TRTCMeetingCallback.ActionCallback callback);

    /** The remote members: the one named, or all when userId is null. */
    public abstract void getUserInfo(String userId, TRTCMeetingCallback.UserListCallback callback);

    /**
     * A read-only live view, in the order members entered, not a snapshot.
     */
    public abstract Map<String, TRTCMeetingDef.UserInfo> getUserInfoMap();

    public abstract void startCameraPreview(boolean isFront, TXCloudVideoView view);

    public abstract void stopCameraPreview();

    public abstract void switchCamera(boolean isFront);

    public abstract void startMicrophone();

    public abstract void stopMicrophone();

    public abstract void setSpeaker(boolean useSpeaker);

    /**
     * Fails with -1 for a user not yet seen entering the room.
     */
    public abstract void startRemoteView(String userId, TXCloudVideoView view, TRTCMeetingCallback.ActionCallback callback);
}
