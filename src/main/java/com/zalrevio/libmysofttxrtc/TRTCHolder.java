/*
 * Keeps one process-wide state for the live room: the params stored when a room opens, an anchor
 * flag taken from their runtime type, a weakly held floating GlobalVideoView and a one-second
 * timer. initVideoView must run first, because getVideoView and setVideoViewCallback only reach a
 * view it built. The timer checks isAnchor and the application context on every tick, so a role
 * change shows up at the next tick. destroy clears the room fields, the view and the timer, so the
 * next room starts from nothing.
 */
package com.zalrevio.libmysofttxrtc;

import android.content.Context;

import com.zalrevio.libmysofttxrtc.bean.AnchorTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.widget.GlobalVideoView;
import com.tencent.trtc.TRTCCloud;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

/**
 * Process-wide holder of the current room parameters, the floating video view and the live timer.
 */
public class TRTCHolder {

    /**
     * volatile, so the double-checked creation in sharedInstance never hands another thread a
     * half-built holder.
     */
    private static volatile TRTCHolder mInstance;
    private TRTCUserParams trtcParams;
    private String anchorId;
    private boolean isPublicSwitching;
    /**
     * The application context rather than the caller's, so the holder can outlive any activity.
     */
    private Context appContext;
    /**
     * Held weakly: once nothing else holds the view it may be collected, and getVideoView then
     * answers null until initVideoView builds another.
     */
    private WeakReference<GlobalVideoView> videoView;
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
     * The held view is reused while it is alive; only a missing or collected view is replaced.
     */
    protected void initVideoView(Context context) {
        appContext = context.getApplicationContext();
        if (videoView == null || videoView.get() == null) {
            videoView = new WeakReference<>(new GlobalVideoView(appContext));
        }
    }

    public GlobalVideoView getVideoView() {
        return videoView == null ? null : videoView.get();
    }

    /**
     * Ticks once a second with the seconds since startTime (epoch ms; 0 counts from now). The
     * anchor also sends the count as SEI {"t":sec}, which the audience reads.
     */
    public void startTimer(long startTime) {
        // Restarting replaces the running timer, so only one ever ticks.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        // Computed once per start. For example, a start 65 s ago gives 65, so the first tick
        // reports 66; a start time in the future is clamped to 0.
        long elapsed = startTime > 0 ? Math.max(0, (System.currentTimeMillis() - startTime) / 1000) : 0;
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // interval numbers its ticks from 0 and emits the first one after a second,
                    // hence the plus one.
                    long seconds = elapsed + tick + 1;
                    if (isAnchor() && appContext != null) {
                        JSONObject sei = new JSONObject();
                        sei.put("t", seconds);
                        TRTCCloud.sharedInstance(appContext).sendSEIMsg(sei.toString().getBytes(), 1);
                    }
                    if (callback != null) {
                        callback.onTime(seconds);
                    }
                });
    }

    /**
     * Clears the room state, hides the floating window and stops the timer.
     */
    public void destroy() {
        this.trtcParams = null;
        this.anchorId = null;
        this.isPublicSwitching = false;

        if (videoView != null) {
            if (videoView.get() != null) {
                videoView.get().hideFloatingWindow();
            }
            // Clearing and dropping the reference makes the next initVideoView build a fresh view.
            videoView.clear();
            videoView = null;
        }

        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        callback = null;
    }

    public TRTCUserParams getTRTCParams() {
        // Never null: an unset holder answers with an empty object.
        return trtcParams == null ? new TRTCUserParams() : trtcParams;
    }

    public void setTRTCParams(TRTCUserParams trtcParams) {
        this.trtcParams = trtcParams;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    /**
     * Decided by the stored object alone: with nothing stored this is false, even though
     * getTRTCParams then hands out an empty object.
     */
    public boolean isAnchor() {
        return trtcParams instanceof AnchorTRTCUserParams;
    }

    public boolean isPublicSwitching() {
        return isPublicSwitching;
    }

    public void setPublicSwitching(boolean publicSwitching) {
        isPublicSwitching = publicSwitching;
    }

    /**
     * Does nothing while no view is alive, so call it after initVideoView.
     */
    public void setVideoViewCallback(GlobalVideoView.Callback callback) {
        GlobalVideoView videoView = getVideoView();
        if (videoView != null) {
            videoView.setCallback(callback);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onTime(long seconds);
    }
}
