/*
 * Runs the player tasks that take time: screenshots, local recording with a running clock,
 * changing the video level and checking the device info. Blocking SDK and file work runs on
 * RxJava's io scheduler, and results come back on the main thread. They are reported through the
 * PlayerView's Callback or through result callbacks passed in. Every subscription, except the
 * recording clock, goes into one CompositeDisposable that release() disposes. The recording state
 * is mCaptureVideoDisposable: it is set when a recording starts and cleared when recording is
 * stopped or its result arrives.
 */
package com.zalrevio.libyingshi.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.libyingshi.util.IOUtils;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZDeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * 真实播放的部分辅助工作，比如：截屏、录像、设置清晰度等需要耗时操作，在这里处理
 */
public class PlayerHelper {

    /**
     * Once release() disposes this composite, anything added later is disposed at once, so the
     * helper does no further async work after release.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private Context mContext;
    private PlayerView mPlayerView;

    public PlayerHelper(Context context, PlayerView playerView) {
        mContext = context;
        mPlayerView = playerView;
    }

    public void release() {
        mDisposable.dispose();
    }

    /**
     * Runs on the calling thread, and the SDK capture is a blocking call. The cache file is named
     * by the current time in milliseconds. It is removed only after the capture returned 0 and the
     * gallery save succeeded.
     */
    public void capturePicture() {
        if (mPlayerView.getPlayer() == null) {
            return;
        }
        // 绘制动画
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                mPlayerView.setAlpha(alpha);
            }
        });
        animator.start();
        // 截图
        File file = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".jpg");
        // The && means the gallery save is only attempted when the SDK capture returned 0.
        if (mPlayerView.getPlayer().capturePicture(file.getAbsolutePath()) == 0
                && IOUtils.saveMediaFile(mContext, file, true)) {
            ToastUtils.toast(mContext, "截图已保存至手机相册");
            file.delete();
        } else {
            ToastUtils.toast(mContext, "截图失败");
        }
    }

    /**
     * Non-null exactly while the recording clock is ticking; isCapturingVideo relies on this.
     */
    private Disposable mCaptureVideoDisposable;

    /**
     * true starts recording and false stops it. Both return early when there is no player or no
     * PlayerView callback. The stream download callback is registered again on every call, and the
     * recording's result arrives through it, on success or error.
     */
    public void captureVideo(final boolean capture) {
        EZPlayer player = mPlayerView.getPlayer();
        if (player == null) {
            return;
        }
        final PlayerView.Callback callback = mPlayerView.getCallback();
        if (callback == null) {
            return;
        }
        player.setStreamDownloadCallback(new EZOpenSDKListener.EZStreamDownloadCallback() {
            @Override
            public void onSuccess(final String path) {
                Observable<Boolean> b = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                        try {
                            File file = new File(path);
                            // The file can still be empty when its path is reported, so it is
                            // polled every 200 ms on the io thread until data arrives, for at
                            // most 10 s; a file still empty then fails to save.
                            for (int i = 0; i < 50 && file.length() == 0L; i++) {
                                Thread.sleep(200L);
                            }
                            // A file that is still empty after polling counts as failure without
                            // trying the save. The cache file is deleted only after a successful
                            // save.
                            boolean success = file.length() > 0L && IOUtils.saveMediaFile(mContext, file, false);
                            if (success) {
                                file.delete();
                            }
                            e.onNext(success);
                            e.onComplete();
                        } catch (Exception ex) {
                            // An exception here emits nothing, so no toast, no clock release and
                            // no onCaptureVideoFinish happen for this recording.
                            Timber.e(ex);
                        }
                    }
                });

                // Added to the shared composite so that release() stops a pending save from
                // reporting back.
                mDisposable.add(b.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean ok) throws Exception {
                                ToastUtils.toast(mContext, ok ? "录像已保存至手机相册" : "录像保存失败");
                                // 结束录像的时候，释放计时器
                                releaseCaptureVideoDisposable();
                                callback.onCaptureVideoFinish();
                            }
                        }));
            }

            @Override
            public void onError(EZOpenSDKListener.EZStreamDownloadError error) {
                ToastUtils.toast(mContext, "录像失败");
                // 结束录像的时候，释放计时器
                releaseCaptureVideoDisposable();
                callback.onCaptureVideoFinish();
            }
        });
        if (capture) {
            // Each start writes to a new .mp4 in the cache dir, named by the current time in
            // milliseconds.
            File file = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".mp4");
            if (player.startLocalRecordWithFile(file.getAbsolutePath())) {
                // Any earlier clock is disposed first so two clocks never tick at once.
                releaseCaptureVideoDisposable();
                // interval(0, 1 s) emits 0 immediately and then 1, 2 and so on, so the first tick
                // shows "00:00".
                mCaptureVideoDisposable = Observable.interval(0, 1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            private final DateFormat minutesFormatter = new SimpleDateFormat("mm:ss", Locale.CHINA);
                            private final DateFormat hoursFormatter = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

                            @Override
                            public void accept(Long second) throws Exception {
                                // From 3600 seconds onward the hours field is added. For example,
                                // 3725 formats as "01:02:05", while 75 formats as "01:15".
                                DateFormat formatter = second >= 60 * 60 ? hoursFormatter : minutesFormatter;
                                // The seconds are formatted as a date. Subtracting the zone's raw
                                // offset cancels the offset the formatter adds back, so 75 s
                                // becomes 75000 ms and is shown as "01:15".
                                long time = second * 1000L - TimeZone.getDefault().getRawOffset();
                                callback.onCaptureVideoTimeTick(formatter.format(time));
                            }
                        });
                // Sent only when the SDK accepted the start; if it refused, nothing is reported
                // and no clock runs.
                callback.onCaptureVideoStart();
            }
        } else {
            // The clock is released whatever stop returns. onCaptureVideoFinish is not called
            // here; it comes later from the download callback.
            boolean stopOk = player.stopLocalRecord();
            // 结束录像的时候，释放计时器
            releaseCaptureVideoDisposable();
            if (!stopOk) {
                ToastUtils.toast(mContext, "录像失败");
            }
        }
    }

    /**
     * 判断是否正在录像
     *
     * @return true表示正在录像中
     */
    public boolean isCapturingVideo() {
        // Recording is judged by the clock alone, not by asking the SDK.
        return mCaptureVideoDisposable != null;
    }

    /**
     * 停止录像
     */
    public void stopCaptureVideo() {
        // Does nothing when no recording clock is running.
        if (isCapturingVideo()) {
            captureVideo(false);
        }
    }

    private void releaseCaptureVideoDisposable() {
        if (mCaptureVideoDisposable != null) {
            mCaptureVideoDisposable.dispose();
            mCaptureVideoDisposable = null;
        }
    }

    /**
     * 设置播放视频的清晰度
     *
     * @param currentVideoLevel 当前播放的视频清晰度
     * @param newVideoLevel     待设置清晰度
     */
    public void setVideoLevel(final VideoLevel currentVideoLevel, final VideoLevel newVideoLevel) {
        // onSubscribe runs on the calling thread before the io work starts, so onRealPlayStart
        // signals loading at once. For example, a switch from level A to B reports B when the SDK
        // accepts it and A otherwise.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                StartParams startParams = mPlayerView.getStartParams();
                // startParams is dereferenced here. If it is missing, or the SDK throws,
                // Observable.create routes the exception to onError.
                boolean success = EZOpenSDK.getInstance()
                        .setVideoLevel(startParams.getDeviceSerial(), startParams.getCameraNo(), newVideoLevel.level);
                e.onNext(success);
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable.add(d);
                        PlayerView.Callback callback = mPlayerView.getCallback();
                        if (callback != null) {
                            // 手动调用真实播放开始
                            callback.onRealPlayStart();
                        }
                    }

                    @Override
                    public void onNext(Boolean b) {
                        // Play restarts only when the SDK accepts the new level. On false, the
                        // level reported back stays the old one and the loading state ends, as
                        // the old stream goes on.
                        if (b) {
                            // 更改成功后重新开始播放
                            mPlayerView.startRealPlay();
                        }
                        PlayerView.Callback callback = mPlayerView.getCallback();
                        if (callback != null) {
                            if (!b) {
                                callback.onRealPlaySuccess();
                            }
                            callback.onVideoLevelChanged(b ? newVideoLevel : currentVideoLevel);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        PlayerView.Callback callback = mPlayerView.getCallback();
                        if (callback != null) {
                            // 回调异常状态
                            callback.onRealPlaySuccess();
                            callback.onVideoLevelChanged(currentVideoLevel);
                            callback.onControlFailure(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 核对AccessToken是否存在或已经过期，需要重新请求
     *
     * @param onSuccess 请求成功
     * @param onError   请求失败
     */
    public void checkAccessToken(final IResultCallback<EZDeviceInfo> onSuccess, final IResultCallback<? super Throwable> onError) {
        // Fetches the device info for the serial in the start params. A non-null result goes to
        // onSuccess on the main thread. A null result becomes a Throwable, and an exception from
        // the SDK call also reaches onError through Observable.create. Either callback may be null
        // and is then skipped.
        Observable.create(new ObservableOnSubscribe<EZDeviceInfo>() {
            @Override
            public void subscribe(ObservableEmitter<EZDeviceInfo> e) throws Exception {
                // 尝试获取DeviceInfo来核对accessToken
                StartParams startParams = mPlayerView.getStartParams();
                EZDeviceInfo deviceInfo = EZOpenSDK.getInstance()
                        .getDeviceInfo(startParams.getDeviceSerial());
                if (deviceInfo != null) {
                    e.onNext(deviceInfo);
                    e.onComplete();
                } else {
                    e.onError(new Throwable("can not get device info"));
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EZDeviceInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracked in the shared composite, so release() also drops a check that is
                        // still pending.
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(EZDeviceInfo deviceInfo) {
                        if (onSuccess != null) {
                            onSuccess.onResult(deviceInfo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (onError != null) {
                            onError.onResult(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
