/*
 * Connects a cloud speech recognizer to JavaScript. startRecognition asks for RECORD_AUDIO,
 * creates the recognizer once, sets its parameters and starts listening, and the listener streams
 * events back on the same callback. Messages use code 1 for start, 4 for each partial result, 5
 * for volume and 2 for the end, and the end message carries all text collected in speechContent.
 * stopRecognition only asks the recognizer to stop, and the session then ends through
 * onResult(isLast) or onError. The recognizer is kept between sessions and released in onDestroy.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.os.Bundle;
import android.os.SystemClock;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.ResFinder;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 讯飞语音识别插件
 */
public class IFlySpeechPlugin extends BaseCordovaPlugin {

    private SpeechRecognizer recognizer;
    /**
     * Collects result text across onResult calls. finish takes and clears it when the session
     * ends, before any wait for the audio file; a failed session clears it too.
     */
    private final StringBuffer speechContent = new StringBuffer();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The app id comes from the string resource "ifly_appid", and the utility is set up once
        // here, before startRecognition can create any recognizer.
        String appId = ResFinder.string(activity, "ifly_appid");
        SpeechUtility.createUtility(activity, "appid=" + appId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any running session is cancelled before the recognizer is destroyed, and the field is
        // cleared so a later start creates a new recognizer.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }

    }

    @Override
    protected boolean onExecute(String action, JSONArray params,
            CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "startRecognition":
                // Recognition starts only from the granted callback, so it never runs without
                // RECORD_AUDIO.
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        startRecognition(params, callback);
                    }
                }, Manifest.permission.RECORD_AUDIO);
                break;
            case "stopRecognition":
                stopRecognition();
                break;
        }
        return true;
    }

    private void startRecognition(JSONArray params, CallbackWrapper callback) {
        // Only one session runs at a time: a second start while listening is rejected on the new
        // callback, and the running session keeps its own callback.
        if (recognizer != null && recognizer.isListening()) {
            Timber.d("正在识别中");
            callback.defError("正在识别中");
            return;
        }
        // A missing or non-object first argument falls back to an empty object, so every
        // RecognitionParams default applies.
        JSONObject jsonObject = params.optJSONObject(0);
        final RecognitionParams startParams = GsonInit.fromJson(
                jsonObject == null ? new JSONObject() : jsonObject,
                RecognitionParams.class);
        if (recognizer == null) {
            // The init result arrives through this listener. A non-zero code clears the field, so
            // the next start tries to create the recognizer again.
            recognizer = SpeechRecognizer.createRecognizer(activity, code -> {
                Timber.d("SpeechRecognizer init() code = %s", code);
                if (code != 0) {
                    callback.defError("初始化失败，错误码：" + code);
                    recognizer = null;
                } else {
                    // The start is delayed 500 ms if the field is still null when the listener
                    // runs, and otherwise runs on the next main-loop pass. startListening reports
                    // an error if the field is still null by then.
                    webView.getView().postDelayed(
                            () -> startListening(startParams, callback),
                            recognizer == null ? 500 : 0);
                }
            });
        } else {
            startListening(startParams, callback);
        }
    }

    /**
     * See {@link RecognizerListener}
     */
    private void startListening(RecognitionParams params,
            CallbackWrapper callback) {
        // Guards the delayed start from the init listener, where the recognizer may still be null.
        if (recognizer == null) {
            callback.defError("recognizer初始化失败");
            return;
        }
        recognizer.setParameter("result_type", "plain");

        //语音识别应用领域
        recognizer.setParameter("engine_type", "cloud");

        recognizer.setParameter("audio_format", "wav");
        // The values for language, vad_bos, vad_eos and asr_ptt come from RecognitionParams, with
        // its defaults when the caller gave none.
        recognizer.setParameter("language", params.language);
        //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter("vad_bos", params.vad_bos);
        //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        //自动停止录音
        recognizer.setParameter("vad_eos", params.vad_eos);
        //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        recognizer.setParameter("asr_ptt", params.asr_ptt);
        //设置音频保存路径
        recognizer
                .setParameter("asr_audio_path",
                        FileManager.getAbsolutePath(params.asr_audio_path));
        int code = recognizer.startListening(new RecognizerListener() {
            @Override
            public void onBeginOfSpeech() {
                Timber.d("开始说话");
                // Code 1 is sent with keep(true), so later events can follow on the same callback.
                callback.keep(true).success(1, "start");
            }

            @Override
            public void onError(SpeechError error) {
                String errPlainText = error.getPlainDescription(true);

                // Code 10118 is treated as speech that ended with no content, so the session ends
                // normally through finish and is not reported as an error.
                if (error.getErrorCode() == 10118) {
                    //结束说话，无任何内容
                    Timber.d("结束说话，无任何内容");
                    finish(callback);
                } else {
                    Timber.e("onError: %s", errPlainText);
                    // Any other error discards the collected text, so it cannot carry into the
                    // next session, and closes the callback with the error text.
                    speechContent.delete(0, speechContent.length());
                    callback.keep(false)
                            .defError(errPlainText);
                }
            }

            @Override
            public void onEndOfSpeech() {
                // The recording has ended; the results still to come end the session through
                // onResult(isLast) or onError.
                Timber.d("结束说话");
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                String result = results.getResultString();
                Timber.d("onResult: %s", result);
                // Each partial result is sent right away with code 4 and is also appended, so the
                // final code-2 message repeats all of the text.
                callback.keep(true)
                        .success(4, result,
                                "changed");
                speechContent.append(result);
                if (isLast) {
                    finish(callback);
                }
            }

            @Override
            public void onVolumeChanged(int vol,
                    byte[] data) {
                // Volume updates are sent as code 5 each time they arrive, and the raw audio bytes
                // are not forwarded.
                callback.keep(true)
                        .success(5, vol,
                                "voiceVolume");
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2,
                    Bundle obj) {

            }
        });
        Timber.d("SpeechRecognizer startListening() code = %s", code);
        // A non-zero return from startListening is reported as an error, with the code appended.
        if (code != 0) {
            callback.defError("识别失败，错误码：" + code);
        }
    }

    /**
     * Takes the collected text and empties the buffer, then sends the text with code 2 and closes
     * the callback. If the audio file is not there yet, it polls up to 15 × 500 ms = 7.5 s on the
     * pool, then answers whether or not the file appeared.
     */
    private void finish(CallbackWrapper callback) {
        final String text = speechContent.toString();
        speechContent.delete(0, speechContent.length());
        if (recognizer != null) {
            // Reads back the absolute path that startListening set as asr_audio_path.
            String path = recognizer.getParameter("asr_audio_path");
            File file = new File(path);
            if (!file.exists()) {
                //等待音频文件生成后再回调
                cordova.getThreadPool().execute(() -> {
                    // Example: if the file appears after 1.2 s, the loop sleeps three times (1.5
                    // s) and then answers. The text was captured before the wait, so a new session
                    // started in the meantime cannot change it.
                    for (int i = 0; i < 15; i++) {
                        if (!file.exists()) {
                            SystemClock.sleep(500);
                        } else {
                            break;
                        }
                    }
                    callback.keep(false).success(
                            2,
                            text, "end");
                });
                return;
            }
        }
        callback.keep(false).success(2,
                text, "end");
    }

    /**
     * This only ends recording. The final result still comes through the listener, and finish
     * closes the callback.
     */
    private void stopRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    /**
     * Gson target for the first argument of startRecognition. The field initializers are the
     * values used when the JSON leaves a field out, and asr_audio_path has no default.
     */
    private static class RecognitionParams {

        String language = "zh_cn"; //设置语言

        //设置静音超时时间，即用户多长时间不说话则当做超时处理
        String vad_bos = "4000";

        //设置后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        //自动停止录音
        String vad_eos = "1000";

        //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        String asr_ptt = "1";

        String asr_audio_path;
    }
}
