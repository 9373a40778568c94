/*
 * Stand-in for the EZVIZ open SDK's player (not served): no video is decoded. It checks the
 * account, device and verify code like the cloud would, posts the player messages to the handler
 * (102/103 real play, 134 "width:height", 205/206 playback, 201 when a record's time has run out
 * at the chosen rate, 113/114/115 talk), writes captured pictures as JPEG files and local
 * recordings as files.
 */
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.util.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class EZPlayer {
    private static final int MSG_REALPLAY_SUCCESS = 102, MSG_REALPLAY_FAIL = 103, MSG_VIDEO_SIZE = 134,
            MSG_PLAYBACK_FINISH = 201, MSG_PLAYBACK_SUCCESS = 205, MSG_PLAYBACK_FAIL = 206,
            MSG_TALK_SUCCESS = 113, MSG_TALK_FAIL = 114, MSG_TALK_STOP = 115;
    private static final String TAG = "EZPlayer";

    private final EZOpenSDK sdk;
    private final String deviceSerial;
    private final int cameraNo;
    private Handler handler;
    private SurfaceTexture surface;
    private String verifyCode;
    private boolean sound, talking, talkStatus, hasFrame;
    private String videoSize = "1280:720";

    /** Playback clock: OSD time at osdStartedAt (uptime), advancing rate times faster unless paused. */
    private long osdBase, osdStartedAt, playbackEnd;
    private int rate = 1;
    private boolean inPlayback, paused;
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            post(MSG_PLAYBACK_FINISH, null);
        }
    };

    private String recordPath;
    private EZOpenSDKListener.EZStreamDownloadCallback downloadCallback;

    EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
        this.sdk = sdk;
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The surface is only kept here; nothing is ever drawn into it, whereas the SDK renders the
     * video stream onto it.
     */
    public synchronized void setSurfaceEx(SurfaceTexture surface) {
        this.surface = surface;
    }

    public synchronized void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    private synchronized void post(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** The device, after the account and verify code checks; errors are posted as failWhat. */
    private JSONObject open(int failWhat) {
        try {
            JSONObject device = sdk.device(deviceSerial);
            if (device.optBoolean("encrypt")) {
                if (verifyCode == null || verifyCode.isEmpty()) {
                    throw new BaseException(400035, "设备已加密，需要验证码");
                }
                if (!verifyCode.equals(device.optString("verifyCode"))) {
                    throw new BaseException(400036, "验证码错误");
                }
            }
            JSONObject camera = sdk.camera(device, cameraNo);
            if (camera == null) {
                throw new BaseException(120002, "通道不存在");
            }
            int level;
            synchronized (camera) {
                level = camera.optInt("level");
            }
            // The size sent as message 134 follows the camera's level in this stub, so level 2
            // gives 1920:1080 and a missing level gives 640:360; the SDK reports the decoded
            // stream's size instead.
            videoSize = new String[]{"640:360", "1280:720", "1920:1080", "2560:1440"}[Math.max(0, Math.min(3, level))];
            return device;
        } catch (BaseException e) {
            post(failWhat, e.getErrorInfo());
            return null;
        }
    }

    public synchronized boolean startRealPlay() {
        stopPlayback();
        if (open(MSG_REALPLAY_FAIL) == null) {
            return false;
        }
        hasFrame = true;
        post(MSG_VIDEO_SIZE, videoSize);
        post(MSG_REALPLAY_SUCCESS, null);
        LogUtil.d(TAG, "real play " + deviceSerial + " " + videoSize);
        return true;
    }

    public synchronized boolean stopRealPlay() {
        stopVoiceTalk();
        return true;
    }

    /**
     * Only a flag changes here; no audio plays, unlike the SDK, which turns the device sound on
     * and off.
     */
    public synchronized boolean openSound() {
        sound = true;
        return true;
    }

    public synchronized boolean closeSound() {
        sound = false;
        return true;
    }

    public synchronized int capturePicture(String path) {
        if (!hasFrame) {
            return -1;
        }
        String[] size = videoSize.split(":");
        // The picture is a dark gray JPEG at a quarter of the video size (320 by 180 for
        // 1280:720), not a frame of video as the SDK captures.
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(size[0]) / 4, Integer.parseInt(size[1]) / 4,
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            frame.recycle();
        }
    }

    public synchronized boolean startVoiceTalk() {
        JSONObject device = open(MSG_TALK_FAIL);
        if (device == null) {
            return false;
        }
        if ("NoSupport".equals(device.optString("talk", "NoSupport"))) {
            post(MSG_TALK_FAIL, new ErrorInfo(360010, "设备不支持对讲"));
            return false;
        }
        talking = true;
        post(MSG_TALK_SUCCESS, null);
        return true;
    }

    public synchronized boolean stopVoiceTalk() {
        if (talking) {
            talking = false;
            post(MSG_TALK_STOP, null);
        }
        return true;
    }

    /** Half duplex: true speaks, false listens. */
    public synchronized void setVoiceTalkStatus(boolean status) {
        talkStatus = status;
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return startPlayback(file.getStartTime(), file.getStopTime());
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return startPlayback(file.getStartTime(), file.getStopTime());
    }

    public synchronized boolean startPlayback(Calendar startTime, Calendar stopTime) {
        stopPlayback();
        if (open(MSG_PLAYBACK_FAIL) == null) {
            return false;
        }
        hasFrame = true;
        inPlayback = true;
        paused = false;
        osdBase = startTime.getTimeInMillis();
        playbackEnd = stopTime.getTimeInMillis();
        osdStartedAt = SystemClock.uptimeMillis();
        post(MSG_VIDEO_SIZE, videoSize);
        post(MSG_PLAYBACK_SUCCESS, null);
        scheduleFinish();
        return true;
    }

    private void scheduleFinish() {
        if (handler != null) {
            handler.removeCallbacks(finish);
            if (inPlayback && !paused) {
                handler.postDelayed(finish, Math.max(0, (playbackEnd - osd()) / rate));
            }
        }
    }

    private long osd() {
        return paused ? osdBase : osdBase + (SystemClock.uptimeMillis() - osdStartedAt) * rate;
    }

    public synchronized boolean stopPlayback() {
        inPlayback = false;
        if (handler != null) {
            handler.removeCallbacks(finish);
        }
        return true;
    }

    public synchronized boolean pausePlayback() {
        if (!inPlayback || paused) {
            return false;
        }
        osdBase = osd();
        paused = true;
        scheduleFinish();
        return true;
    }

    public synchronized boolean resumePlayback() {
        if (!inPlayback || !paused) {
            return false;
        }
        paused = false;
        osdStartedAt = SystemClock.uptimeMillis();
        scheduleFinish();
        return true;
    }

    public synchronized boolean setPlaybackRate(int playbackRate) {
        if (!inPlayback || playbackRate < 1) {
            return false;
        }
        osdBase = osd();
        osdStartedAt = SystemClock.uptimeMillis();
        rate = playbackRate;
        scheduleFinish();
        return true;
    }

    public synchronized Calendar getOSDTime() {
        if (!inPlayback) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(osd());
        return calendar;
    }

    public synchronized void setStreamDownloadCallback(EZOpenSDKListener.EZStreamDownloadCallback callback) {
        downloadCallback = callback;
    }

    public synchronized boolean startLocalRecordWithFile(String path) {
        if (!hasFrame || recordPath != null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds this text line and, after stopLocalRecord, a stop line; it is not
            // recorded video as the SDK writes.
            out.write(("EZ stand-in recording " + deviceSerial + " " + videoSize + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            return false;
        }
        recordPath = path;
        return true;
    }

    public boolean stopLocalRecord() {
        String path;
        EZOpenSDKListener.EZStreamDownloadCallback callback;
        synchronized (this) {
            path = recordPath;
            callback = downloadCallback;
            recordPath = null;
        }
        if (path == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(("stopped at " + SystemClock.uptimeMillis() + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_WRITE);
            }
            return false;
        }
        if (callback != null) {
            callback.onSuccess(path);
        }
        return true;
    }

    public synchronized void release() {
        stopPlayback();
        talking = false;
        handler = null;
        surface = null;
    }
}
