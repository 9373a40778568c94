/*
 * Plays one audio file or a list of files in sequence through a single MediaPlayer and reports to
 * a PlayerCallBack. playSingle or playFiles sets the current url, index and count, and play
 * requests audio focus; the focus grant resets the player, loads the url and prepares it
 * asynchronously. onPrepared starts it, and onCompletion either schedules the next file after the
 * interval on the main-thread handler or finishes. setCallBack must come before playing, since
 * play does nothing while the callback is null. stop and the finish path release focus and drop
 * the callback.
 */
package com.zalrevio.plugin.maudioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PlayerUtils implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private boolean playing = false;
    private boolean pause = false;
    private PlayerCallBack mCallBack;
    private String mPlayUrl;
    private int mIndex;
    private int mTotal;
    private int mTimeInterval;
    private MediaPlayer mediaPlayer;
    private ArrayList<String> mPlayPathUrls;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private AudioFocusManager audioFocusManager;

    public PlayerUtils(Context context) {
        try {
            this.mContext = context;
            mediaPlayer = new MediaPlayer();
            audioFocusManager = new AudioFocusManager();
            // 设置音量流
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置监听
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Any playback error stops with a message; returning false lets MediaPlayer go on to call
        // onCompletion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            stop("未能完成操作");
            return false;
        });
    }

    public void setCallBack(PlayerCallBack callBack) {
        this.mCallBack = callBack;
    }


    public void playSingle(String path) {
        initPlay(path, 0, 1, 0);
    }

    public void playFiles(ArrayList<String> paths, int timeInterval) {
        this.mPlayPathUrls = paths;
        // The list is kept so onCompletion can look up later entries; an empty list throws on
        // get(0).
        initPlay(paths.get(0), 0, paths.size(), timeInterval);
    }

    /**
     * 初始化数据
     */
    private void initPlay(String url, int index, int total, int timeInterval) {
        setPlaying(true);
        this.mPlayUrl = url;
        this.mIndex = index;
        this.mTotal = total;
        this.mTimeInterval = timeInterval;
        play();
    }

    /**
     * 开始播放
     */
    private void play() {
        // While paused, a play attempt ends in a cancel through stop, which also releases the
        // player.
        if (isPause()) {
            if (mCallBack != null) {
                stop("应用已退至后台，不能进行音频播放");
            }
            return;
        }
        if (null != mediaPlayer && null != mCallBack && null != audioFocusManager) {
            audioFocusManager.requestTheAudioFocus(mContext, new AudioFocusManager.AudioListener() {
                @Override
                public void audioFocus() {
                    // Every focus grant, including a regain reported later by the focus listener,
                    // restarts the current url from the beginning.
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        // 重置，否则重复setDataSource会报IllegalStateException错误
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(mPlayUrl);
                        mediaPlayer.prepareAsync();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (mCallBack != null) {
                            setPlaying(false);
                            // Both failures report code 1001 and clear the playing flag, but leave
                            // focus and the callback in place.
                            if (exception instanceof FileNotFoundException) {
                                mCallBack.error(mPlayUrl, 1001, "文件不存在");
                            } else {
                                mCallBack.error(mPlayUrl, 1001, "播放失败");
                            }

                        }
                    }
                }

                @Override
                public void audioFocusLoss() {
                    stop("失去音频焦点");
                }
            });
        }
    }


    /**
     * 停止播放
     */
    public boolean stop(String error) {
        // Returns true when the player stopped without IllegalStateException. Either way, the
        // callback hears cancel with that outcome before the finally block clears it and releases
        // the MediaPlayer.
        boolean flag = false;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            flag = true;
            if (mCallBack != null) {
                mCallBack.cancel(mPlayUrl, true, error);
            }
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (IllegalStateException e) {
            flag = false;
            e.printStackTrace();
            if (mCallBack != null) {
                mCallBack.cancel(mPlayUrl, false, error);
            }
        } finally {
            // 即使有异常也有资源释放
            releaseSource();
            releaseMediaPlayer();
        }
        return flag;
    }

    /**
     * 释放音频焦点和回调监听
     */
    private void releaseSource() {
        if (audioFocusManager != null) {
            audioFocusManager.releaseTheAudioFocus();
        }
        setPlaying(false);
        this.mCallBack = null;
    }

    /**
     * 释放MediaPlayer
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Trace for three files: after file 0, progress(url, 0, 3) is sent and the next file is
        // posted. After file 2, progress(url, 2, 3) is sent, nothing is posted and finish fires. A
        // single file (total 1) skips progress and finishes at once.
        if (mCallBack != null && mTotal > 1) {
            mCallBack.progress(mPlayUrl, mIndex, mTotal);
        }
        if (mIndex < mTotal - 1) {
            handler.postDelayed(() -> {
                mIndex = mIndex + 1;
                mPlayUrl = mPlayPathUrls.get(mIndex);
                play();
            }, mTimeInterval);
        }
        // This check runs before the posted step raises mIndex, so only the last file triggers
        // finish.
        if (mCallBack != null && mIndex == mTotal - 1) {
            mCallBack.finish();
            //释放
            releaseSource();
        }
    }


    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
