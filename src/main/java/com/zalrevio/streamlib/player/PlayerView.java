/*
 * Plays a stream URL through LibVLC into this video layout and reports start, success, stop and
 * failure through Callback. startPlay attaches the layout, loads the media and plays it.
 * MediaPlayer events then arrive in onEvent, which sets the playing and error flags. startRealPlay
 * reads the error flag to choose between a full reload of the saved URL and a plain resume. Sizing
 * in onMeasure and setSurfaceSize derives a missing dimension from a fixed width-to-height ratio.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.zalrevio.streamlib.StreamEvent;
import com.zalrevio.streamlib.bean.OptionsParams;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * 播放界面
 */
public class PlayerView extends VLCVideoLayout implements Handler.Callback, MediaPlayer.EventListener {

    /**
     * onRealPlayStart fires from startPlay; the other three fire from onEvent for Playing, for
     * Paused or Stopped, and for EncounteredError.
     */
    public interface Callback {
        void onRealPlayStart();
        void onRealPlaySuccess();
        void onRealPlayFail();
        void onRealPlayStop();
    }
    private float mDefaultRatio = 1.7777778f;  // 默认宽高比
    private int mWidth = 0;  // 宽(要设置的宽度)
    private int mHeight = 0; // 高(要设置的高度)
    private int mDefaultWidth = 0; // 默认宽度(能放置在可用空间中的最大宽度，所以该变量的最大值即为父容器的宽度)
    private int mDefaultHeight = 0; // 默认高度(能放置在可用空间中的最大高度，所以该变量的最大值即为父容器的高度)

    /**
     * Size passed to setSurfaceSize(int, int); zero means that dimension was not given and is
     * derived from the other.
     */
    private int mSetWidth = 0;
    private int mSetHeight = 0;
    private Callback mCallback;
    private String mPlayerUrl;
    /**
     * Set by an EncounteredError event and cleared by startPlay; startRealPlay reads it to decide
     * whether to reload the media.
     */
    private boolean isPlayError;
    private boolean isPlaying;
    private OptionsParams optionsParams;
    //是否打开云台
    private boolean isOpenYunTai;
    private boolean isOpenSound;

    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
        initPlayer(context);
    }

    /**
     * One LibVLC and one MediaPlayer are made per view and live until onDestroy; registering this
     * view as listener routes all player events to onEvent.
     */
    private void initPlayer(Context context) {
        final ArrayList<String> args = new ArrayList<>();
        args.add("-vvv");
        mLibVLC = new LibVLC(context, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDefaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        mDefaultHeight = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();

        // 考虑父容器对子容器尺寸的影响需要在此处处理以下情况：
        // 情况1：父容器LinearLayout，宽度match_parent，实际可用空间为875，子容器期望：match_parent
        // 情况2：父容器LinearLayout，宽度match_parent，实际可用空间为875，子容器期望：400
        // 情况3：父容器RelativeLayout，宽度match_parent，实际可用空间为875，子容器期望：400
        if (lp.height == LayoutParams.WRAP_CONTENT) {
            mDefaultHeight = (int) (mDefaultWidth / mDefaultRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mDefaultWidth, MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mDefaultHeight, MeasureSpec.getMode(heightMeasureSpec));
            setSurfaceSize();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSurfaceSize(int width, int height) {
        mSetWidth = width;
        mSetHeight = height;
        mWidth = width;
        mHeight = height;
        setSurfaceSize();
    }

    /**
     * When no size was given explicitly, existing layout params are only read back; otherwise they
     * are overwritten and a zero side is filled from the ratio. For setSurfaceSize(0, 450) the
     * params become 800 by 450, since (int)(450 * 1.7777778) = 800; for (875, 0) they become 875
     * by 492. mWidth and mHeight always end equal to the params that are applied.
     */
    private void setSurfaceSize() {

        // mWidth和mHeight都为0的话，这里直接使用默认值即可
        if (mWidth == 0 && mHeight == 0) {
            // 由于child的大小此时是不确定的，所以使用parent的大小
            mWidth = mDefaultWidth;
            mHeight = mDefaultHeight;
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            // With no params yet, new ones take the given size, or the last measured size when
            // both are zero.
            lp = new LayoutParams(mWidth, mHeight);
        } else if (mSetWidth == 0 && mSetHeight == 0) {
            // 如果没有调用过设置宽高的方法，则需要获取一下宽高
            mWidth = lp.width;
            mHeight = lp.height;
            // 情况4：子容器使用match_parent且可用空间为875，则不能使用默认值
            if (lp.width == LayoutParams.MATCH_PARENT) {
                mWidth = mDefaultWidth;
            }
            if (lp.height == LayoutParams.MATCH_PARENT) {
                mHeight = mDefaultHeight;
            }
        } else {
            lp.width = mWidth;
            lp.height = mHeight;
        }

        // 唯一缺陷是，必须先把宽度设置为match_parent，且高度大于等于相应缩放后的高度才能正确显示！！否则显示不全
        // 并且如果期望高度大于可用空间高度，就无法全部显示
        if (mSetWidth == 0 && mSetHeight != 0) {
            lp.width = (int) (mHeight * mDefaultRatio);
        }
        if (mSetWidth != 0 && mSetHeight == 0) {
            lp.height = (int) (mWidth / mDefaultRatio);
        }

        mWidth = lp.width;
        mHeight = lp.height;

        setLayoutParams(lp);
    }
    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void startRealPlay() {
        // After an error the player is stopped and the views are detached, because startPlay
        // attaches them again and reloads the saved URL. Without an error, play resumes whatever
        // the player holds, such as a stream paused by stopRealPlay.
        if (isPlayError) {
            mMediaPlayer.stop();
            mMediaPlayer.detachViews();

            startPlay(mPlayerUrl);
        } else {
            mMediaPlayer.play();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void startPlay(String playerUrl) {
        // The start callback fires before the media is loaded, so a listener sees start before any
        // success or failure.
        if (mCallback != null) {
            mCallback.onRealPlayStart();
        }

        isPlayError = false;
        mPlayerUrl = playerUrl;
        mMediaPlayer.attachViews(this, null, true, false);
        Media m = new Media(mLibVLC, Uri.parse(mPlayerUrl));
        mMediaPlayer.setMedia(m);
        m.release();
        mMediaPlayer.play();
    }

    public void stopRealPlay() {
        // Pauses rather than stops, so the media stays loaded and startRealPlay can resume it; the
        // Paused event then reaches onEvent and onRealPlayStop.
        if(mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void onDestroy() {
        // The player is released before the LibVLC instance it was created from, then
        // StreamEvent.CLOSE is posted.
        mMediaPlayer.release();
        mLibVLC.release();
        StreamEvent.post(StreamEvent.CLOSE);
    }

    public Callback getCallback() {
        return mCallback;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setOpenYunTai(boolean openYunTai) {
        isOpenYunTai = openYunTai;
    }

    public boolean isOpenYunTai() {
        return isOpenYunTai;
    }

    public boolean isOpenSound() {
        return isOpenSound;
    }

    public OptionsParams getOptionsParams() {
        return optionsParams;
    }

    public void setOptionsParams(OptionsParams optionsParams) {
        this.optionsParams = optionsParams;
    }

    public void setOpenSound(boolean openSound) {
        isOpenSound = openSound;
        // The flag is stored before the volume is set to 100 for on or 0 for off, so isOpenSound
        // matches the request.
        if (isOpenSound) {
            mMediaPlayer.setVolume(100);
        } else {
            mMediaPlayer.setVolume(0);
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.Playing) {
            if (mCallback != null) {
                mCallback.onRealPlaySuccess();
            }
            setPlaying(true);
        } else if (event.type == MediaPlayer.Event.Paused ||
                event.type == MediaPlayer.Event.Stopped) {
            if (mCallback != null) {
                mCallback.onRealPlayStop();
            }
            setPlaying(false);
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            if (mCallback != null) {
                mCallback.onRealPlayFail();
            }
            isPlayError = true;
            setPlaying(false);
        }
        Log.d("TAG", "onEvent: " + event.type);
    }
}
