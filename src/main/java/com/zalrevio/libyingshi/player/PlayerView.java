/*
 * Wraps an EZOpenSDK EZPlayer in a view that draws video on a TextureView, with an ImageView on
 * top that shows the last frame after live play stops. initPlayer must run before any play, sound
 * or talk method, because those call mPlayer directly and it is null until then. Player events
 * arrive on mHandler and go to handleMessage, which updates the talk state and the video size and
 * forwards results to the optional Callback. Sizing has two stages: onMeasure and setSurfaceSize
 * resolve the view size using a 16:9 ratio, then changeSurfaceSize fits and scales the texture
 * once the video size is known. Snapshots, recording and quality changes go through PlayerHelper.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.libyingshi.bean.VideoSpeed;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

/**
 * 播放控件
 */
public class PlayerView extends FrameLayout implements
        TextureView.SurfaceTextureListener, Handler.Callback {
    /**
     * new Handler(Callback) binds to the Looper of the thread that builds the view, so
     * handleMessage runs on that thread.
     */
    private Handler mHandler = new Handler(this);
    private TextureView mTextureView;
    /**
     * Overlay that shows the snapshot taken in stopRealPlay; startRealPlay hides and clears it.
     */
    private ImageView mIvLastFrame;
    private PlayerHelper mPlayerHelper;

    /**
     * Optional; every notification checks it for null first.
     */
    private Callback mCallback;

    /**
     * Set by initPlayer to the first camera whose number matches the start params; stays null if
     * none matches.
     */
    private EZCameraInfo mCameraInfo;

    public EZCameraInfo getCameraInfo() {
        return mCameraInfo;
    }

    public StartParams getStartParams() {
        return mStartParams;
    }

    private StartParams mStartParams;

    public EZPlayer getPlayer() {
        return mPlayer;
    }

    private EZPlayer mPlayer;

    /**
     * About 1.778; used for the wrap_content height, for deriving a missing explicit dimension,
     * and for the box the texture is fitted into.
     */
    private float mDefaultRatio = (float) (16.0 / 9.0);
    /**
     * Resolved view size; after setSurfaceSize these can hold negative layout constants such as
     * MATCH_PARENT, which changeSurfaceSize replaces with the measured size.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Sizes from the last onMeasure specs.
     */
    private int mDefaultWidth = 0;
    private int mDefaultHeight = 0;
    /**
     * Size passed to the public setSurfaceSize; zero means that dimension was not given.
     */
    private int mSetWidth = 0;
    private int mSetHeight = 0;
    /**
     * Native frame size taken from the player's size message; while either is zero,
     * changeSurfaceSize does nothing and the surface is not attached on availability.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private boolean isPlaying;
    private boolean isOpenSound;
    private boolean isOpenYunTai;
    private boolean isTalking;
    private boolean isPlayback;

    public EZDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    private EZDeviceInfo mDeviceInfo;

    public VideoSpeed getVideoSpeed() {
        return mVideoSpeed;
    }

    /**
     * Last speed the player accepted; reapplied each time playback succeeds.
     */
    private VideoSpeed mVideoSpeed = VideoSpeed.X1;

    /**
     * At most one of these is non-null; seekPlaybackSecond reads the stop time from whichever is
     * set.
     */
    private EZCloudRecordFile mCloudRecordFile;
    private EZDeviceRecordFile mDeviceRecordFile;

    /**
     * Holds speed-change subscriptions so they can be disposed on detach.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // LogUtil.setLogCallback is a static setter, so each new PlayerView replaces the callback;
        // SDK log lines go to Timber under the SDK's tag.
        LogUtil.setLogCallback(new LogUtil.LogCallback() {
            @Override
            public void onLog(String tag, String line) {
                Timber.tag(tag).d(line);
            }
        });
        // Both children share one full-size centered params object; the ImageView is added second,
        // so it draws over the video.
        LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, lp);
        mIvLastFrame = new ImageView(context);
        addView(mIvLastFrame, lp);
        mPlayerHelper = new PlayerHelper(context, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player and helper, then disposes pending speed tasks so their main-thread
        // consumer cannot run after detach.
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mPlayerHelper != null) {
            mPlayerHelper.release();
        }
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDefaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        mDefaultHeight = MeasureSpec.getSize(heightMeasureSpec);
        // getLayoutParams() must be non-null here. With a wrap_content height the height comes
        // from the width, e.g. width 1080 gives (int)(1080 / 1.778) = 607, and each dimension
        // keeps its original mode.
        int height = getLayoutParams().height;
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mDefaultHeight = (int) (mDefaultWidth / mDefaultRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mDefaultWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mDefaultHeight,
                    MeasureSpec.getMode(heightMeasureSpec));
            setSurfaceSize();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // The surface is attached here only when the video size is already known; otherwise
        // handleVideoSizeChanged attaches it later.
        setSurfaceSize();
        if (mPlayer != null && mVideoWidth != 0 && mVideoHeight != 0) {
            mPlayer.setSurfaceEx(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) {
            // Detaches the surface from the player; returning false tells TextureView not to
            // release the SurfaceTexture itself.
            mPlayer.setSurfaceEx(null);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Pass 0 for one dimension to derive it from the ratio, e.g. (1280, 0) keeps the width 1280
     * and sets the height to (int)(1280 / 1.778) = 720.
     */
    public void setSurfaceSize(int width, int height) {
        mSetWidth = width;
        mSetHeight = height;
        mWidth = width;
        mHeight = height;
        setSurfaceSize();
    }

    private void setSurfaceSize() {
        ViewGroup.LayoutParams layoutParams;
        // With nothing set yet, start from the measured size.
        if (mWidth == 0 && mHeight == 0) {
            mWidth = mDefaultWidth;
            mHeight = mDefaultHeight;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            layoutParams = new LayoutParams(mWidth, mHeight);
        } else {
            layoutParams = params;
            // Without an explicit size, read the current params and map MATCH_PARENT to the
            // measured size; with one, write it into the params.
            if (mSetWidth == 0 && mSetHeight == 0) {
                mWidth = layoutParams.width;
                mHeight = layoutParams.height;
                if (layoutParams.width == LayoutParams.MATCH_PARENT) {
                    mWidth = mDefaultWidth;
                }
                if (layoutParams.height == LayoutParams.MATCH_PARENT) {
                    mHeight = mDefaultHeight;
                }
            } else {
                layoutParams.width = mWidth;
                layoutParams.height = mHeight;
            }
        }
        // Fills in the one missing explicit dimension, e.g. height 720 alone gives width (int)(720
        // * 1.778) = 1280.
        if (mSetWidth == 0 && mSetHeight != 0) {
            layoutParams.width = (int) (mHeight * mDefaultRatio);
        }
        if (mSetWidth != 0 && mSetHeight == 0) {
            layoutParams.height = (int) (mWidth / mDefaultRatio);
        }
        // The final size is taken from the params, so a MATCH_PARENT or WRAP_CONTENT value here
        // becomes a negative mWidth or mHeight.
        mWidth = layoutParams.width;
        mHeight = layoutParams.height;
        setLayoutParams(layoutParams);
        changeSurfaceSize();
    }

    /**
     * Fits a 16:9 box into the view size and scales the video to cover that box, cropping any
     * overflow around the center.
     */
    private void changeSurfaceSize() {
        if (mTextureView != null) {
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                int width = mWidth < 0 ? mDefaultWidth : mWidth;
                int height = mHeight < 0 ? mDefaultHeight : mHeight;
                // A view wider than 16:9 shrinks its width, otherwise its height, e.g. 1080x1920
                // has ratio 0.5625 and becomes 1080x607.
                if ((width * 1.0f / height) > mDefaultRatio) {
                    width = (int) (height * mDefaultRatio);
                } else {
                    height = (int) (width / mDefaultRatio);
                }
                // Cover scale: the larger of the two ratios fills the whole box, e.g. a 640x480
                // video in a 1280x720 box gets max(2, 1.5) = 2, becomes 1280x960 and loses 120
                // rows at top and bottom.
                float scale = Math.max((width * 1.0f / mVideoWidth),
                        (height * 1.0f / mVideoHeight));
                Matrix matrix = new Matrix();
                // The pre steps run first on each point: scale the stretched texture back to
                // native video pixels, then translate so the video is centered; postScale then
                // applies the cover scale around the box center.
                matrix.preTranslate((width - mVideoWidth) / 2.0f, (height - mVideoHeight) / 2.0f);
                matrix.preScale((mVideoWidth * 1.0f / width), (mVideoHeight * 1.0f / height));
                matrix.postScale(scale, scale, width / 2f, height / 2f);
                mTextureView.setTransform(matrix);
                mTextureView.postInvalidate();

                // Gives the texture the fitted box size; the FrameLayout's center gravity keeps it
                // centered in the view.
                ViewGroup.LayoutParams layoutParams = mTextureView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                mTextureView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The surface texture may still be null if the TextureView is not yet available;
     * onSurfaceTextureAvailable or handleVideoSizeChanged attaches it later. Sound starts turned
     * on.
     */
    public void initPlayer(StartParams startParams, EZDeviceInfo deviceInfo) {
        this.mStartParams = startParams;
        this.mDeviceInfo = deviceInfo;
        mPlayer = EZOpenSDK.getInstance().createPlayer(startParams.getDeviceSerial(), startParams.getCameraNo());
        mPlayer.setHandler(mHandler);
        mPlayer.setSurfaceEx(mTextureView.getSurfaceTexture());
        setOpenSound(true);
        List<EZCameraInfo> cameraInfos = deviceInfo.getCameraInfoList();
        for (EZCameraInfo info : cameraInfos) {
            if (info.getCameraNo() == startParams.getCameraNo()) {
                this.mCameraInfo = info;
                break;
            }
        }
    }

    public void setCallback(PlayerView.Callback callback) {
        this.mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isOpenSound() {
        return isOpenSound;
    }

    /**
     * Requires initPlayer to have run, since mPlayer is used directly.
     */
    public void setOpenSound(boolean openSound) {
        isOpenSound = openSound;
        if (openSound) {
            mPlayer.openSound();
        } else {
            mPlayer.closeSound();
        }
    }

    /**
     * The flags are set as soon as the call is made; real success or failure arrives later through
     * handleMessage. Any recording in progress is stopped and the last-frame overlay is removed.
     */
    public void startRealPlay() {
        mPlayer.startRealPlay();
        isPlaying = true;
        isPlayback = false;
        if (mCallback != null) {
            mCallback.onRealPlayStart();
        }
        mPlayerHelper.stopCaptureVideo();
        mIvLastFrame.setVisibility(GONE);
        mIvLastFrame.setImageDrawable(null);
    }

    public void stopRealPlay() {
        mPlayer.stopRealPlay();
        isPlaying = false;
        isPlayback = false;
        mCloudRecordFile = null;
        mDeviceRecordFile = null;
        if (mCallback != null) {
            mCallback.onRealPlayStop();
        }
        mPlayerHelper.stopCaptureVideo();
        // Each stop reuses one cache path, so Glide skips its memory and disk caches to avoid
        // showing an earlier snapshot. A return of 0 is taken as a successful capture.
        File file = new File(getContext().getCacheDir(), "yingshi_last_frame.temp");
        int result = mPlayer.capturePicture(file.getAbsolutePath());
        if (result == 0) {
            mIvLastFrame.setVisibility(VISIBLE);
            Glide.with(getContext())
                    .load(file)
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mIvLastFrame);
        }
    }

    public void capturePicture() {
        mPlayerHelper.capturePicture();
    }

    public void captureVideo(boolean isStart) {
        mPlayerHelper.captureVideo(isStart);
    }

    public boolean isCapturingVideo() {
        return mPlayerHelper.isCapturingVideo();
    }

    public boolean isOpenYunTai() {
        return isOpenYunTai;
    }

    public void setOpenYunTai(boolean openYunTai) {
        isOpenYunTai = openYunTai;
    }

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * The guard skips a second start. The access token is checked first, and isTalking is set from
     * the player's return value; handleMessage updates it again when the talk events arrive.
     */
    public void startVoiceTalk() {
        if (!isTalking) {
            mPlayerHelper.checkAccessToken(new IResultCallback<EZDeviceInfo>() {
                @Override
                public void onResult(EZDeviceInfo callbackData) {
                    isTalking = mPlayer.startVoiceTalk();
                }
            }, new IResultCallback<Throwable>() {
                @Override
                public void onResult(Throwable callbackData) {
                    isTalking = false;
                    if (mCallback != null) {
                        mCallback.onTalkFail();
                        mCallback.onControlFailure(callbackData);
                    }
                }
            });
        }
    }

    /**
     * Runs only while talking; on token failure the flag is cleared and both failure callbacks
     * fire.
     */
    public void stopVoiceTalk() {
        if (isTalking) {
            mPlayerHelper.checkAccessToken(new IResultCallback<EZDeviceInfo>() {
                @Override
                public void onResult(EZDeviceInfo callbackData) {
                    mPlayer.stopVoiceTalk();
                    isTalking = false;
                }
            }, new IResultCallback<Throwable>() {
                @Override
                public void onResult(Throwable callbackData) {
                    isTalking = false;
                    if (mCallback != null) {
                        mCallback.onTalkFail();
                        mCallback.onControlFailure(callbackData);
                    }
                }
            });
        }
    }

    public void setVoiceTalkStatus(boolean status) {
        mPlayer.setVoiceTalkStatus(status);
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public void setVideoLevel(VideoLevel currentVideoLevel, VideoLevel newVideoLevel) {
        mPlayerHelper.setVideoLevel(currentVideoLevel, newVideoLevel);
    }

    public void setPlayVerifyCode(String code) {
        mPlayer.setPlayVerifyCode(code);
    }

    /**
     * Stores the file so seeking knows its stop time, and clears the other file type.
     */
    public void startPlayback(EZCloudRecordFile file) {
        mPlayer.startPlayback(file);
        isPlaying = true;
        isPlayback = true;
        mCloudRecordFile = file;
        mDeviceRecordFile = null;
        if (mCallback != null) {
            mCallback.onPlaybackPlayStart();
        }
        mPlayerHelper.stopCaptureVideo();
    }

    public void startPlayback(EZDeviceRecordFile file) {
        mPlayer.startPlayback(file);
        isPlaying = true;
        isPlayback = true;
        mCloudRecordFile = null;
        mDeviceRecordFile = file;
        if (mCallback != null) {
            mCallback.onPlaybackPlayStart();
        }
        mPlayerHelper.stopCaptureVideo();
    }

    /**
     * Unlike stopRealPlay this leaves isPlayback true and keeps the stored record file.
     */
    public void stopPlayback() {
        mPlayer.stopPlayback();
        isPlaying = false;
        isPlayback = true;
        if (mCallback != null) {
            mCallback.onPlaybackPlayStop();
        }
        mPlayerHelper.stopCaptureVideo();
    }

    /**
     * Pause and resume notify no callback.
     */
    public void pausePlayback() {
        mPlayer.pausePlayback();
        isPlaying = false;
        isPlayback = true;
        mPlayerHelper.stopCaptureVideo();
    }

    public void resumePlayback() {
        mPlayer.resumePlayback();
        isPlaying = true;
        isPlayback = true;
        mPlayerHelper.stopCaptureVideo();
    }

    /**
     * setPlaybackRate runs on the io scheduler and its result is handled on the main thread. On
     * failure a toast is shown and mVideoSpeed stays as it was. The callback gets mVideoSpeed in
     * both cases, so the caller can compare it with the speed it asked for.
     */
    public void setVideoSpeed(final VideoSpeed videoSpeed, final IResultCallback<VideoSpeed> callback) {
        disposable.add(Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        emitter.onNext(mPlayer.setPlaybackRate(videoSpeed.playbackRate));
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (aBoolean) {
                            mVideoSpeed = videoSpeed;
                        } else {
                            ToastUtils.toast(getContext(), "倍速播放切换失败");
                        }
                        if (callback != null) {
                            callback.onResult(mVideoSpeed);
                        }
                    }
                }));
    }

    /**
     * Seeks relative to the player's current OSD time by restarting playback up to the stored
     * file's stop time, e.g. OSD 10:00:00 with second = 30 restarts at 10:00:30; a negative value
     * seeks back. Does nothing without a stored file or OSD time, and changes no flags and fires
     * no callbacks.
     */
    public void seekPlaybackSecond(int second) {
        Calendar endTime = null;
        if (mCloudRecordFile != null) {
            endTime = mCloudRecordFile.getStopTime();
        } else if (mDeviceRecordFile != null) {
            endTime = mDeviceRecordFile.getStopTime();
        }
        if (endTime != null) {
            Calendar startTime = mPlayer.getOSDTime();
            if (startTime != null) {
                startTime.setTimeInMillis(startTime.getTimeInMillis() + second * 1000L);
                mPlayer.stopPlayback();
                mPlayer.startPlayback(startTime, endTime);
            }
        }
    }

    /**
     * Returns true for every message, so no other handling follows; codes not listed are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 102:
                Timber.d("直播 >> 播放成功");
                if (mCallback != null) {
                    mCallback.onRealPlaySuccess();
                }
                break;
            case 103:
                Timber.d("直播 >> 播放失败");
                if (mCallback != null) {
                    ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                    // Needs mStartParams, i.e. initPlayer must have run. The description is
                    // rewritten before the error reaches the callback.
                    errorInfo.description = mStartParams.assignErrorDescription(errorInfo);
                    // These two error codes go to onVerifyCodeError instead of onRealPlayFail.
                    switch (errorInfo.errorCode) {
                        case 400035:
                        case 400036:
                            mCallback.onVerifyCodeError();
                            break;
                        default:
                            mCallback.onRealPlayFail(errorInfo);
                            break;
                    }
                }
                break;
            case 125:
                Timber.d("直播 >> 开始播放");
                break;
            case 133:
                Timber.d("直播 >> 停止播放");
                break;
            case 201:
                Timber.d("回放 >> 播放完成");
                if (mCallback != null) {
                    mCallback.onPlaybackPlayFinish();
                }
                break;
            case 205:
                Timber.d("回放 >> 播放成功");
                if (mCallback != null) {
                    mCallback.onPlaybackPlaySuccess();
                    // The selected speed is reapplied after each playback success, but only while
                    // a callback is set.
                    mPlayer.setPlaybackRate(mVideoSpeed.playbackRate);
                }
                break;
            case 206:
                Timber.d("回放 >> 播放失败");
                if (mCallback != null) {
                    ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                    errorInfo.description = mStartParams.assignErrorDescription(errorInfo);
                    mCallback.onPlaybackPlayFail(errorInfo);
                }
                break;
            case 217:
                Timber.d("回放 >> 开始播放");
                break;
            case 221:
                Timber.d("回放 >> 停止播放");
                break;
            case 134:
                Timber.d("获取视频尺寸 %s", msg.toString());
                // The message object carries the frame size as a string.
                handleVideoSizeChanged(msg);
                break;
            case 113:
                Timber.d("对讲 >> 开启成功");
                isTalking = true;
                if (mCallback != null) {
                    mCallback.onTalkStart();
                }
                break;
            case 115:
                Timber.d("对讲 >> 停止对讲");
                isTalking = false;
                if (mCallback != null) {
                    mCallback.onTalkStop();
                }
                break;
            case 114:
                Timber.d("对讲 >> 开启失败");
                isTalking = false;
                // Unlike the other failure cases, the toast is shown even without a callback, with
                // fixed text when the description is empty.
                ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                errorInfo.description = mStartParams.assignErrorDescription(errorInfo);
                ToastUtils.toast(getContext(), TextUtils.isEmpty(errorInfo.description) ? "暂不支持麦克风" : errorInfo.description);
                if (mCallback != null) {
                    mCallback.onTalkFail();
                }
                break;
        }
        return true;
    }

    private void handleVideoSizeChanged(Message msg) {
        // Parses the "width:height" form, e.g. "1920:1080" gives 1920 and 1080.
        String sizesStr = (String) msg.obj;
        String[] sizes = sizesStr.split(":");
        mVideoWidth = Integer.parseInt(sizes[0]);
        mVideoHeight = Integer.parseInt(sizes[1]);
        changeSurfaceSize();
        if (mPlayer != null) {
            // Posting runs the attach after the current message on the view's thread, and only if
            // the texture already exists; otherwise onSurfaceTextureAvailable attaches it.
            mTextureView.post(new Runnable() {
                @Override
                public void run() {
                    if (mTextureView.getSurfaceTexture() != null) {
                        mPlayer.setSurfaceEx(mTextureView.getSurfaceTexture());
                    }
                }
            });
        }
    }

    /**
     * Event sink for the host; PlayerView calls the play, talk and verify-code methods from its
     * own state changes and from player messages.
     */
    public interface Callback {

        void onControlFailure(Throwable throwable);

        void onRealPlaySuccess();

        void onRealPlayStart();

        void onRealPlayStop();

        void onRealPlayFail(ErrorInfo errorInfo);

        void onPlaybackPlaySuccess();

        void onPlaybackPlayStart();

        void onPlaybackPlayStop();

        void onPlaybackPlayFail(ErrorInfo errorInfo);

        void onPlaybackPlayFinish();

        void onTalkStart();

        void onTalkStop();

        void onTalkFail();

        void onVerifyCodeError();

        void onCaptureVideoStart();

        void onCaptureVideoTimeTick(String time);

        void onCaptureVideoFinish();

        void onVideoLevelChanged(VideoLevel videoLevel);
    }
}
