/*
 * Plays one local audio file or a list of files through PlayerUtils and reports on the caller's
 * callback with codes START 1, PROGRESS 2, ERROR 3 and FINISH 4. Each play call first sends START,
 * then checks that nothing is playing and that the app is in the foreground, and then checks the
 * paths and starts playback on the thread pool. A playback error sends ERROR, then FINISH, and
 * replaces the player with a fresh one. onPause stops playback and marks the player paused, and
 * onResume clears that mark. The latest play's callback is kept in the shared callback field for
 * path and cancel errors.
 */
package com.zalrevio.plugin;

import android.net.Uri;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.maudioplayer.PlayerCallBack;
import com.zalrevio.plugin.maudioplayer.PlayerUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MAudioPlayer extends BaseCordovaPlugin {
    /**
     * 开始
     */
    private final static int START = 1;
    /**
     * 播放进度
     */
    private final static int PROGRESS = 2;
    /**
     * 错误
     */
    private final static int ERROR = 3;
    /**
     * 完成
     */
    private final static int FINISH =4;

    private PlayerUtils mPlayer;
    /**
     * Refilled by parsePathsParameter for each multi-file play.
     */
    private ArrayList<String>paths;

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) {
        if (action.equals("playSingleFile")) {
            playSingleFile(params,callback);
            return true;
        }else if(action.equals("playMultiFiles")){
            playMultiFiles(params,callback);
            return true;
        } else if (action.equals("cancelPlay")) {
            cancelPlay(callback, "取消播放");
            return true;
        }
        return false;
    }


    private void playSingleFile(final JSONArray params,final   CallbackWrapper callback) {
        // checkValue has already sent START even when it rejects the call, so a rejected play gets
        // START, ERROR and FINISH in that order.
        if (checkValue(callback)) return;
        if (params != null && params.length() > 0) {
            cordova.getThreadPool().submit(() -> {
                    String path = null;
                    try {
                        path = params.getString(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorParameterCallBack(callback, "参数出错");
                        return;
                    }
                    // isPathExist accepts a plain path or a file: URI and reports a missing file
                    // itself, through the shared callback field.
                    if(!isPathExist(path))return;
                    // The listener set here replaces the one from the previous play.
                    mPlayer.setCallBack(new PlayerCallBack() {
                        @Override
                        public void error(String path,int err_code, String err_msg) {
                            callback.keep(true).success(ERROR,
                                    CallbackWrapper.errorJSON(err_code, err_msg +path));
                            finish();
                            resetPlayer();
                        }
                        @Override
                        public void cancel(String path,boolean alreadyplay, String message) {
                            // A cancel is reported as error 1001 with the cancel message, which
                            // also sends FINISH and resets the player.
                            error(path,1001,message);
                        }
                        @Override
                        public void finish() {
                            callback.keep(false).success(FINISH, "finish");
                        }
                    });
                    mPlayer.playSingle(path);
            });
        } else {
            errorParameterCallBack(callback, "Expected one non-empty string argument.");
        }
    }

    private boolean checkValue(CallbackWrapper callback) {
        // Returns true when the play must not start. The callback is stored in the shared field
        // first, so isPathExist, parsePathsParameter and cancelPlay report to the latest play.
        this.callback = callback;
        this.callback.keep(true).success(START, "start");
        if(mPlayer==null){
            mPlayer = new PlayerUtils(cordova.getContext());
        }
        // A player that is playing, or paused by onPause, makes the new play fail with ERROR and
        // FINISH on the new callback, and the running playback is left alone.
        if (mPlayer.isPlaying()) {
            errorParameterCallBack(callback, "当前正在播放其它音频，请在本次播放完成，或取消本次播放后再试");
            return true;
        }
        if(mPlayer.isPause()){
            errorParameterCallBack(callback, "应用已退至后台，不能进行音频播放");
            return true;
        }
        Timber.i("+mPlayer.isPlaying()"+mPlayer.isPlaying()+"+mPlayer.isPlaying()"+mPlayer.isPause());
        return false;
    }

    /**
     * Sends the error as an ERROR message with code 1001, then closes the callback with FINISH
     * carrying the same text, so the page gets both.
     */
    private void errorParameterCallBack(CallbackWrapper callback, String my_err) {
        if(callback==null)return;
        JSONObject error = CallbackWrapper.errorJSON(1001,my_err);
        callback.keep(true).success(ERROR,error);
        callback.keep(false).success(FINISH,my_err);
    }

    private void playMultiFiles(final JSONArray params, final CallbackWrapper callbackContext) {
        if (checkValue(callbackContext)) {
            return;
        }
        if (params != null && params.length() > 0) {
            cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    if(!parsePathsParameter(params))return;
                    if(paths.size()<1){
                        errorParameterCallBack(callbackContext,"音频数组为空");
                        return;
                    }
                    int index = 0;
                    // The optional second argument is the starting index. optInt gives 0 when it
                    // is missing or not a number.
                    if(params.length()>1){
                        index =params.optInt(1);
                    }
                    mPlayer.setCallBack(new PlayerCallBack() {
                        @Override
                        public void error(String path,int err_code, String err_msg) {
                            callbackContext.keep(true).success(ERROR,
                                    CallbackWrapper.errorJSON(err_code, err_msg +path));
                            finish();
                            resetPlayer();
                        }  @Override
                        public void cancel(String path,boolean alreadyplay, String message) {
                            error(path,1001,message);
                        }
                        @Override
                        public void progress(String path,int cur_index,int count_num) {
                            super.progress(path,cur_index,count_num);
                            // cur_index is sent 1-based: the first of 3 files reports 1 and 3.
                            callbackContext.keep(true).success(PROGRESS, path,(cur_index+1),count_num,"progress");
                        }
                        @Override
                        public void finish() {
                            callbackContext.keep(false).success(FINISH, "finish");
                        }
                    });
                    mPlayer.playFiles(paths, index);
                }
            });
        } else {
            errorParameterCallBack(callbackContext, "Expected one non-empty string argument.");
        }
    }

    /**
     * Reuses the list and rejects it as a whole. ["a","missing","b"] reports "missing" and returns
     * false, as does a first argument that is not an array or an element that cannot be read.
     */
    private boolean parsePathsParameter(JSONArray params) {
        boolean result = true;
        if(paths==null){
            paths=new ArrayList<>();
        }else{
            paths.clear();
        }
        JSONArray array = null ;
        try {
            // The first argument must be an array. Anything else reports the parameter error and
            // stops the play.
            array = params.getJSONArray(0);
        } catch (JSONException e) {
            e.printStackTrace();
            errorParameterCallBack(callback, "参数出错");
            return false;
        }
        // An empty array leaves paths empty and returns true, and the caller then reports the
        // empty-array error.
        if(array!=null&&array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    String path = array.getString(i);
                    if(!isPathExist(path)){
                        result   = false;
                        break;
                    }else{
                        paths.add(path);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorParameterCallBack(callback, "参数出错");
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isPathExist(String file_uri){
        String path =file_uri;
        Uri file = Uri.parse(file_uri);
        if("file".equals(file.getScheme())){
            path= file.getPath();
        }
        File file_single = new File(path);
        if(!file_single.exists()){
            errorParameterCallBack(callback,"文件不存在"+path);
            return false;
        }
        return true;
    }
    
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Timber.i("onResume");
        if(mPlayer==null){
            mPlayer = new PlayerUtils(cordova.getContext());
        }
        mPlayer.setPause(false);
    }
    
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        Timber.i("onPause");
        // Stops any playback with the background message, then swaps in a fresh player and marks
        // it paused, so checkValue rejects plays until onResume.
        if (mPlayer != null) {
            mPlayer.stop("应用已退至后台，不能进行音频播放");
        }
        resetPlayer();
        mPlayer.setPause(true);
    }

    private void cancelPlay(CallbackWrapper callback, String message) {
        if(callback==null)return;
        // With a player present, the cancel call gets success or error 1001 depending on whether
        // stop succeeded. The stored play callback then gets ERROR and FINISH with the cancel
        // message.
        if (mPlayer != null) {
            if (mPlayer.stop(message)) {

                callback.success();
            } else {
                JSONObject error = CallbackWrapper.errorJSON(1001, "取消失败");
                callback.error(error);
            }
            resetPlayer();
            errorParameterCallBack(this.callback, "取消播放");
        } else {
            callback.success();
        }
    }


    /**
     * Replaces the player with a new instance, so the next play starts from a fresh player.
     */
    final void resetPlayer() {
        mPlayer = null;
        mPlayer = new PlayerUtils(cordova.getContext());
    }
}
