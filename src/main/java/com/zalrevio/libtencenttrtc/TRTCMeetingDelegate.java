/*
 * Receives room events relayed by the meeting implementation's TRTC listener.
 */
package com.zalrevio.libtencenttrtc;

import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * Meeting events, delivered on the main thread.
 */
public interface TRTCMeetingDelegate {

    void onError(int code, String message);

    void onRoomDestroy(String roomId);

    /**
     * Called after the member is added to the user map, so getUserInfo already lists them.
     */
    void onUserEnterRoom(String userId);

    void onUserLeaveRoom(String userId);

    void onScreenCaptureStarted();

    void onScreenCaptureStopped(int reason);

    void onScreenCapturePaused();

    void onScreenCaptureResumed();

    void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality);

    void onUserVideoAvailable(String userId, boolean available);

    /**
     * Called once for each entry of every volume report.
     */
    void onUserVolumeUpdate(String userId, int volume);

    void onUserAudioAvailable(String userId, boolean available);

    void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo);

    void onRecvRoomCustomMsg(String cmd, String message, TRTCMeetingDef.UserInfo userInfo);

    /**
     * data is the raw SEI payload, passed on unchanged; the live anchor sends JSON such as
     * {"t":66}.
     */
    void onRecvSEIMsg(String userId, byte[] data);
}
