/*
 * Exposes audio recording and playback to the JavaScript side as named actions, each forwarded to
 * the shared MediaUtils singleton. onExecute first hands the current activity to that singleton,
 * then dispatches by action name; unknown names return false, so the bridge treats them as
 * unhandled. Recording needs a .wav path whose parent folder can be created, plus the RECORD_AUDIO
 * permission. Playback, seek, volume and the numeric queries pass their arguments on with light
 * checks, and the queries read -1 from MediaUtils as "not started". Destroying the plugin releases
 * the singleton.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.plugin.media.MediaUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MMedia extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        // Set on every call, before dispatch, so MediaUtils holds the activity current at this
        // call even if it was recreated since an earlier one.
        MediaUtils.getInstance().setActivity(activity);
        switch (action) {
            case "startRecord":
                startRecord(args, callback);
                break;
            case "pauseRecord":
                pauseRecord(callback);
                break;
            case "resumeRecord":
                resumeRecord(callback);
                break;
            case "stopRecord":
                stopRecord(callback);
                break;
            case "play":
                play(args, callback);
                break;
            case "pause":
                pause(callback);
                break;
            case "stop":
                stop(callback);
                break;
            case "getCurrentAmplitude":
                getCurrentAmplitude(callback);
                break;
            case "getCurrentPosition":
                getCurrentPosition(callback);
                break;
            case "getDuration":
                getDuration(callback);
                break;
            case "seekTo":
                seekTo(args, callback);
                break;
            case "setVolume":
                setVolume(args, callback);
                break;
            case "release":
                release(callback);
                break;
            default:
                return false;
        }
        return true;
    }

    // 开始录制
    private void startRecord(JSONArray args, final CallbackWrapper callback) {
        // optString returns an empty string when index 0 is missing, so a missing argument fails
        // the first check. The .wav test is a case-insensitive substring match: both "a.WAV" and
        // "x.wav.tmp" pass.
        String url = args.optString(0);
        if (TextUtils.isEmpty(url)) {
            callback.error(1001, "请填写存储的路径");
            return;
        } else if (!url.toLowerCase().contains(".wav")) {
            callback.error(1001, "仅支持wav格式");
            return;
        } else if (!IOUtils.createFolder(new File(FileManager.getAbsolutePath(url)).getParent())) {
            callback.error(1001, "存储路径不存在");
            return;
        }

        final String fullUrl = FileManager.getAbsolutePath(url);
        // Recording starts only inside granted(), so it may begin after this method has returned.
        // On denial the base denied handling runs first, then the JS side gets error 1100.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                MediaUtils.getInstance().startRecording(fullUrl, callback);
            }

            @Override
            public void denied(String[] permissions) {
                super.denied(permissions);
                callback.error(1100, "拒绝了录音");
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    // 暂停录制
    private void pauseRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().pauseRecord(callback);
    }

    // 继续录制
    private void resumeRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().resumeRecord(callback);
    }

    // 停止录制
    private void stopRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().stopRecording(callback);
    }

    // 开始播放
    private void play(JSONArray args, CallbackWrapper callback) {
        String path = args.optString(0);
        // Tests the raw argument, so an absent or empty path returns 1001 before FileManager
        // resolves anything.
        if (TextUtils.isEmpty(args.optString(0))) {
            callback.error(1001, "文件不存在");
            return;
        }

        MediaUtils.getInstance().startPlaying(FileManager.getAbsolutePath(path), callback);
    }

    // 暂停播放
    private void pause(CallbackWrapper callback) {
        MediaUtils.getInstance().onPause(callback);
    }

    // 停止播放
    private void stop(CallbackWrapper callback) {
        MediaUtils.getInstance().stopPlaying(callback);
    }

    // 获取当前录音的振幅
    private void getCurrentAmplitude(CallbackWrapper callback) {
        // -1 is the sentinel for "no recording". Any other value is sent as a two-decimal string:
        // 12.3456 becomes "12.35". The fixed Locale keeps the format independent of the device
        // locale.
        float amplitude = MediaUtils.getInstance().getCurrentAmplitude();
        if (amplitude == -1)
            callback.error(-1, "请先开始录制");
        else
            callback.success(String.format(Locale.CHINA, "%.2f", amplitude));
    }

    // 获取当前音乐播放进度
    private void getCurrentPosition(CallbackWrapper callback) {
        // Uses the same -1 sentinel and two-decimal format; here -1 means playback has not
        // started.
        float position = MediaUtils.getInstance().getCurrentPositionAudio();
        if (position == -1)
            callback.error(-1, "请先开始播放");
        else
            callback.success(String.format(Locale.CHINA, "%.2f", position));
    }

    // 获取音乐总时长
    private void getDuration(CallbackWrapper callback) {
        // Uses the same sentinel and format as the position query.
        float duration = MediaUtils.getInstance().getDuration();
        if (duration == -1)
            callback.error(-1, "请先开始播放");
        else
            callback.success(String.format(Locale.CHINA, "%.2f", duration));
    }

    // 跳转到指定的位置
    private void seekTo(JSONArray args, CallbackWrapper callback) {
        // optInt yields 0 for a missing or non-numeric argument, so a bad value seeks to the start
        // instead of failing.
        int position = args.optInt(0);
        MediaUtils.getInstance().seekToAudio(position, callback);
    }

    // 设置音量
    private void setVolume(JSONArray args, CallbackWrapper callback) {
        try {
            // getString throws JSONException when index 0 is missing, which is reported with the
            // same range message. The bounds are inclusive: 0 and 1 pass, 1.01 is rejected.
            String numStr = args.getString(0);
            float num = Float.parseFloat(numStr);
            if (num < 0 || num > 1) {
                callback.error(1001, "取值范围为0.0 ~ 1.0");
                return;
            }

            MediaUtils.getInstance().setVolume(num, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(1001, "取值范围为0.0 ~ 1.0");
        }
    }

    private void release(CallbackWrapper callback) {
        MediaUtils.getInstance().release(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the callback field from BaseCordovaPlugin, since no per-call wrapper exists here.
        MediaUtils.getInstance().release(callback);
    }
}
