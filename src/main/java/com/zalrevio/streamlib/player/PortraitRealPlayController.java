/*
 * Portrait-mode overlay of playback controls over a bound PlayerView, with title, play, sound and
 * fullscreen buttons. The play and sound toggles act on the player directly. Title and fullscreen
 * clicks go to the owner through IControllerCallback. Every control except the title also calls
 * show on the bound PlayerContainer. bindViews and setControllerCallback may come in any order,
 * since each listener null-checks its target.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.view.CheckedImageView;

public class PortraitRealPlayController extends FrameLayout implements IPlayerController {
    private TextView mTvTitle;
    private CheckedImageView mBtnPlay;
    private CheckedImageView mBtnSound;
    private ImageView mBtnFullscreen;

    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;

    private IControllerCallback mControllerCallback;

    public PortraitRealPlayController(Context context) {
        this(context, null);
    }

    public PortraitRealPlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitRealPlayController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.stream_layout_portrait_real_play_controller, this, true);
        initView();
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnSound = findViewById(R.id.btn_sound);
        mBtnFullscreen = findViewById(R.id.btn_fullscreen);
        setListener();
    }

    private void setListener() {
        mTvTitle.setOnClickListener(v -> {
            if (mControllerCallback != null) {
                mControllerCallback.onPlayerClose();
            }
        });
        // Checked means paused: checking pauses through stopRealPlay, and unchecking resumes or
        // reloads through startRealPlay. With no player bound, the button is forced back to
        // unchecked.
        mBtnPlay.setOnCheckedChangeListener((view, isChecked) -> {
            if (mPlayerView != null) {
                if (isChecked) {
                    mPlayerView.stopRealPlay();
                } else {
                    mPlayerView.startRealPlay();
                }
            } else {
                view.setChecked(false);
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
        // Checked means muted, so the flag passed to setOpenSound is the inverse of the button
        // state.
        mBtnSound.setOnCheckedChangeListener((view, isChecked) -> {
            if (mPlayerView != null) {
                mPlayerView.setOpenSound(!isChecked);
            } else {
                view.setChecked(false);
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
        // Fullscreen is requested by passing true to the callback, and the container is shown
        // afterwards.
        mBtnFullscreen.setOnClickListener(v -> {
            if (mControllerCallback != null) {
                mControllerCallback.onToggleScreenOrientation(true);
            }
            if (mPlayerContainer != null) {
                mPlayerContainer.show();
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerContainer = container;
        mPlayerView = playerView;
    }

    /**
     * Checked matches the state the play listener treats as paused, so the owner can mirror
     * playback state onto the button.
     */
    public void setBtnPlayChecked(boolean checked) {
        mBtnPlay.setChecked(checked);
    }

    /**
     * Checked matches muted, as in the sound listener.
     */
    public void setBtnSoundChecked(boolean checked) {
        mBtnSound.setChecked(checked);
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }
}
