/*
 * A no-op TRTCMeetingDelegate: every meeting event is accepted and ignored, from errors and users
 * entering or leaving to screen capture, network quality, volume, and text, custom and SEI
 * messages.
 */
package com.zalrevio.libmysofttrtc;

import com.zalrevio.libtencenttrtc.TRTCMeetingDef;
import com.zalrevio.libtencenttrtc.TRTCMeetingDelegate;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * Package-private, so only code in this package can create it. It is not final, so a subclass can
 * override just the events it needs.
 */
class SampleTRTCMeetingDelegate implements TRTCMeetingDelegate {

    @Override
    public void onError(int errorCode, String errorMsg) {

    }

    @Override
    public void onRoomDestroy(String roomId) {

    }

    @Override
    public void onUserEnterRoom(String userId) {

    }

    @Override
    public void onUserLeaveRoom(String userId) {

    }

    @Override
    public void onScreenCaptureStarted() {

    }

    @Override
    public void onScreenCaptureStopped(int reason) {

    }

    @Override
    public void onScreenCapturePaused() {

    }

    @Override
    public void onScreenCaptureResumed() {

    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality) {

    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {

    }

    @Override
    public void onUserVolumeUpdate(String userId, int volume) {

    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {

    }

    @Override
    public void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo) {

    }

    @Override
    public void onRecvRoomCustomMsg(String cmdType, String message, TRTCMeetingDef.UserInfo userInfo) {

    }

    @Override
    public void onRecvSEIMsg(String userId, byte[] message) {

    }
}
