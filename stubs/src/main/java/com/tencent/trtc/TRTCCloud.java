package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Tencent's TRTC SDK class com.tencent.trtc.TRTCCloud (not served for the JVM: the SDK
 * ships only as Android native libraries, and its cloud cannot be had). The rooms live in this
 * process: who is in which room, whose camera and microphone are on. Each client hears of the
 * others through its TRTCCloudListener on the main thread, as the SDK reports. No audio or video
 * is streamed; snapshotVideo draws the view that the stream is shown in.
 */
public class TRTCCloud {
    private static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;

    /** roomId to its members, in order of entry. */
    private static final Map<Integer, Map<String, TRTCCloud>> ROOMS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TRTCCloud sharedInstance;

    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams params;
    private TXCloudVideoView localView;
    private boolean videoOn, audioOn;

    protected TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new TRTCCloud();
        return sharedInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.leave();
            sharedInstance.listener = null;
            sharedInstance = null;
        }
    }

    /** Another client in this process, as a second device would be. */
    public TRTCCloud createSubCloud() {
        return new TRTCCloud();
    }

    /**
     * Does nothing here; in the TRTC SDK it turns the SDK's console log output on or off.
     */
    public static void setConsoleEnabled(boolean enabled) {
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        if (param == null || param.sdkAppId == 0 || param.roomId == 0 || TextUtils.isEmpty(param.userId) || TextUtils.isEmpty(param.userSig)) {
            post(this, l -> l.onError(ERR_ENTER_ROOM_PARAM_NULL, "enterRoom: sdkAppId, roomId, userId and userSig are needed", new Bundle()));
            post(this, l -> l.onEnterRoom(ERR_ENTER_ROOM_PARAM_NULL));
            return;
        }
        leave();
        long start = System.currentTimeMillis();
        params = param;
        Map<String, TRTCCloud> room = members(param.roomId);
        TRTCCloud old = room.get(param.userId);
        if (old != null) { // the same user entering again elsewhere pushes the old client out
            old.leave();
            post(old, l -> l.onExitRoom(1));
        }
        for (TRTCCloud other : room.values()) {
            String id = other.params.userId;
            post(this, l -> l.onRemoteUserEnterRoom(id));
            if (other.videoOn) post(this, l -> l.onUserVideoAvailable(id, true));
            if (other.audioOn) post(this, l -> l.onUserAudioAvailable(id, true));
            post(other, l -> l.onRemoteUserEnterRoom(param.userId));
        }
        room.put(param.userId, this);
        if (videoOn) publishVideo();
        if (audioOn) publishAudio();
        // The time is taken before anything is posted, so it is nearly always 0 and reported as 1
        // here, unlike the real entry time the TRTC SDK gives.
        post(this, l -> l.onEnterRoom(Math.max(1, System.currentTimeMillis() - start)));
        // Reported once on entry here; the TRTC SDK reports network quality periodically while in
        // the room.
        post(this, l -> {
            TRTCCloudDef.TRTCQuality local = new TRTCCloudDef.TRTCQuality();
            local.quality = TRTCCloudDef.TRTC_QUALITY_Excellent;
            l.onNetworkQuality(local, new ArrayList<>());
        });
    }

    public void exitRoom() {
        if (params != null) {
            leave();
            post(this, l -> l.onExitRoom(0));
        }
    }

    private void leave() {
        if (params == null) return;
        Map<String, TRTCCloud> room = members(params.roomId);
        String id = params.userId;
        if (room.get(id) == this) {
            room.remove(id);
            for (TRTCCloud other : room.values()) post(other, l -> l.onRemoteUserLeaveRoom(id, 0));
        }
        if (room.isEmpty()) ROOMS.remove(params.roomId);
        remoteViews.clear();
        params = null;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        deviceManager.switchCamera(frontCamera);
        localView = view;
        setVideo(true);
    }

    public void updateLocalView(TXCloudVideoView view) {
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
        setVideo(false);
    }

    /**
     * quality is ignored here, where no audio streams; the TRTC SDK uses it to pick the audio
     * profile.
     */
    public void startLocalAudio(int quality) {
        setAudio(true);
    }

    public void stopLocalAudio() {
        setAudio(false);
    }

    /**
     * streamType is ignored here; the TRTC SDK uses it to choose the big, small or sub stream.
     */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void stopAllRemoteView() {
        remoteViews.clear();
    }

    /**
     * Does nothing here, so onUserVoiceVolume never fires; in the TRTC SDK a positive interval
     * makes it report volumes at that period.
     */
    public void enableAudioVolumeEvaluation(int intervalMs, boolean enableVad) {
    }

    /** While the camera is on, the others hear of the new picture size. */
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        if (!videoOn || params == null) return;
        int width, height;
        switch (param.videoResolution) {
            case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080: width = 1920; height = 1080; break;
            case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720: width = 1280; height = 720; break;
            case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540: width = 960; height = 540; break;
            default: width = 640; height = 360;
        }
        boolean portrait = param.videoResolutionMode == TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        int w = portrait ? height : width, h = portrait ? width : height;
        String id = params.userId;
        for (TRTCCloud other : others()) post(other, l -> l.onUserVideoSizeChanged(id, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, w, h));
    }

    /**
     * Does nothing here; in the TRTC SDK it sets how the gravity sensor rotates the encoded
     * picture.
     */
    public void setGSensorMode(int mode) {
    }

    /** No network to adapt to here. */
    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
    }

    /** No stream is relayed or mixed here. */
    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
    }

    /** Reaches the other members of the room; false when not in one. */
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        // repeatCount is ignored in this stub: each other member is posted the message once.
        if (params == null || data == null) return false;
        String from = params.userId;
        for (TRTCCloud other : others()) post(other, l -> l.onRecvSEIMsg(from, data));
        return true;
    }

    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener listener) {
        snapshotVideo(userId, streamType, 0, listener);
    }

    /** userId null (or one's own) is the local stream; the bitmap is null when nothing shows it. */
    public void snapshotVideo(String userId, int streamType, int sourceType, TRTCCloudListener.TRTCSnapshotListener listener) {
        MAIN.post(() -> {
            boolean local = userId == null || params != null && userId.equals(params.userId);
            View view = local ? (videoOn ? localView : null) : remoteViews.get(userId);
            Bitmap bitmap = null;
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
            listener.onSnapshotComplete(bitmap);
        });
    }

    private void setVideo(boolean on) {
        if (videoOn == on) return;
        videoOn = on;
        publishVideo();
    }

    private void setAudio(boolean on) {
        if (audioOn == on) return;
        audioOn = on;
        publishAudio();
    }

    /** Tells the others in the room that this client's camera went on or off. */
    private void publishVideo() {
        boolean on = videoOn;
        String id = params == null ? null : params.userId;
        for (TRTCCloud other : others()) post(other, l -> l.onUserVideoAvailable(id, on));
    }

    private void publishAudio() {
        boolean on = audioOn;
        String id = params == null ? null : params.userId;
        for (TRTCCloud other : others()) post(other, l -> l.onUserAudioAvailable(id, on));
    }

    private ArrayList<TRTCCloud> others() {
        ArrayList<TRTCCloud> others = new ArrayList<>();
        if (params != null) {
            for (TRTCCloud other : members(params.roomId).values()) if (other != this) others.add(other);
        }
        return others;
    }

    private static Map<String, TRTCCloud> members(int roomId) {
        Map<String, TRTCCloud> room = ROOMS.get(roomId);
        if (room == null) ROOMS.put(roomId, room = new LinkedHashMap<>());
        return room;
    }

    private static void post(TRTCCloud to, Event event) {
        MAIN.post(() -> {
            if (to.listener != null) event.on(to.listener);
        });
    }

    private interface Event {
        void on(TRTCCloudListener listener);
    }
}
