/*
 * Process-wide holder for a live room's state: the room parameters, the anchor id, a
 * public-switching flag, the TRTC cloud, a floating video view and a one-second timer. Callers get
 * it from sharedInstance and must call initVideoView before startTimer, because each tick sends
 * through trtcCloud. destroy clears the room state but keeps trtcCloud for reuse.
 */
package com.zalrevio.libmysofttrtc;

import android.content.Context;

import com.zalrevio.libmysofttrtc.bean.AnchorTRTCParams;
import com.zalrevio.libmysofttrtc.bean.TRTCParams;
import com.zalrevio.libmysofttrtc.widget.GlobalVideoView;
import com.tencent.trtc.TRTCCloud;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TRTCHolder {

    /**
     * Volatile, so the double-checked locking in sharedInstance publishes a fully built instance.
     */
    private static volatile TRTCHolder mInstance;
    private TRTCParams trtcParams;
    private String anchorId;
    private boolean isPublicSwitching;
    private TRTCCloud trtcCloud;
    private GlobalVideoView videoView;
    private Disposable timerDisposable;
    private Callback callback;

    private TRTCHolder() {}

    public static TRTCHolder sharedInstance() {
        if (mInstance == null) {
            synchronized (TRTCHolder.class) {
                if (mInstance == null) {
                    mInstance = new TRTCHolder();
                }
            }
        }
        return mInstance;
    }

    /**
     * Both use the application context, so this long-lived holder keeps no activity alive. The
     * view is kept until destroy, so it is created only when none is held.
     */
    protected void initVideoView(Context context) {
        if (trtcCloud == null) {
            trtcCloud = TRTCCloud.sharedInstance(context.getApplicationContext());
        }

        if (videoView == null) {
            videoView = new GlobalVideoView(context.getApplicationContext());
        }
    }

    public GlobalVideoView getVideoView() {
        return videoView;
    }

    /**
     * Disposes any running timer first, so repeated calls never leave two timers ticking. interval
     * emits 0 after the first second, then 1, 2 and so on, so about three seconds in the tick is
     * 2. Each tick runs on the main thread, sends {"t":2} as an SEI message and passes the tick to
     * the callback.
     */
    public void startTimer() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // 每秒发送一次带计时的SEI消息
                    JSONObject sei = new JSONObject();
                    sei.put("t", tick);
                    trtcCloud.sendSEIMsg(sei.toString().getBytes(), 1);

                    if (callback != null) {
                        callback.onTime(tick);
                    }
                });
    }

    /**
     * Hides and drops the floating view, so the next initVideoView builds a new one. It also stops
     * the timer and releases the callback.
     */
    public void destroy() {
        this.trtcParams = null;
        this.anchorId = null;
        this.isPublicSwitching = false;

        if (videoView != null) {
            videoView.hideFloatingWindow();
            videoView = null;
        }

        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        callback = null;
    }

    /**
     * Never returns null. When nothing is set, each call returns a new empty TRTCParams that is
     * not stored, so changes made to it are lost.
     */
    public TRTCParams getTRTCParams() {
        return trtcParams == null ? new TRTCParams() : trtcParams;
    }

    public void setTRTCParams(TRTCParams trtcParams) {
        this.trtcParams = trtcParams;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    /**
     * True only when the stored params are an AnchorTRTCParams. Null params give false.
     */
    public boolean isAnchor() {
        return trtcParams instanceof AnchorTRTCParams;
    }

    public boolean isPublicSwitching() {
        return isPublicSwitching;
    }

    public void setPublicSwitching(boolean publicSwitching) {
        isPublicSwitching = publicSwitching;
    }

    /**
     * Does nothing if the view was never created or has been destroyed.
     */
    public void setVideoViewCallback(GlobalVideoView.Callback callback) {
        GlobalVideoView videoView = getVideoView();
        if (videoView != null) {
            videoView.setCallback(callback);
        }
    }

    /**
     * Holds one listener only. A new one replaces the old, and the timer picks it up on its next
     * tick.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onTime(long tick);
    }
}
