package com.tencent.trtc;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Tencent's TRTC SDK class com.tencent.trtc.TRTCCloudListener (not served for the
 * JVM): the events TRTCCloud reports, all with empty default bodies.
 */
public abstract class TRTCCloudListener {
    /** result &gt; 0: milliseconds taken to enter; result &lt; 0: the error code. */
    public void onEnterRoom(long result) {}

    /** reason 0: left by exitRoom. */
    public void onExitRoom(int reason) {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    public void onRemoteUserEnterRoom(String userId) {}

    public void onRemoteUserLeaveRoom(String userId, int reason) {}

    public void onUserVideoAvailable(String userId, boolean available) {}

    public void onUserAudioAvailable(String userId, boolean available) {}

    public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {}

    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}

    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}

    public void onRecvSEIMsg(String userId, byte[] data) {}

    /**
     * Never called in this stub, whose TRTCCloud has no sendCustomCmdMsg; in the TRTC SDK it
     * delivers custom commands another member sent.
     */
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {}

    public interface TRTCSnapshotListener {
        void onSnapshotComplete(Bitmap bmp);
    }
}
