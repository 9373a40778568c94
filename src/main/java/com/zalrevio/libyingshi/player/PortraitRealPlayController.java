/*
 * Portrait controls for a bound PlayerView's live view: a title that closes the player when
 * tapped, play and sound toggles, and a fullscreen button that asks the IControllerCallback to
 * change orientation. Nothing happens until bindViews supplies the container and the player, and
 * most handlers then call show on the PlayerContainer. The checked states are inverted: a checked
 * play button means live view is stopped, and a checked sound button means sound is off.
 * setBtnPlayChecked and setBtnSoundChecked let the owner set the buttons to match the player.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.util.ToastUtils;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.videogo.openapi.bean.EZDeviceInfo;

public class PortraitRealPlayController extends FrameLayout implements IPlayerController {
    public TextView mTvTitle;
    public CheckedImageView mBtnPlay;
    public CheckedImageView mBtnSound;
    public ImageView mBtnFullscreen;

    private IControllerCallback mControllerCallback;

    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;

    public PortraitRealPlayController(@NonNull Context context) {
        this(context, null);
    }

    public PortraitRealPlayController(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitRealPlayController(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_portrait_real_play_controller, this, true);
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
        mTvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerClose();
                }
            }
        });

        mBtnPlay.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView view, boolean isChecked) {
                if (mPlayerView != null) {
                    // Checked stops live view and unchecked restarts it. Without a bound player
                    // the toggle is forced back to unchecked.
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
            }
        });

        mBtnSound.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView view, boolean isChecked) {
                // While the player is not playing, the toggle is put back to its old state and a
                // toast says the volume can't be changed while paused. The player's sound is left
                // as it was.
                if (mPlayerView != null && !mPlayerView.isPlaying()) {
                    view.setChecked(!isChecked);
                    ToastUtils.toast(getContext(), "视频已暂停，无法调整音量");
                    return;
                }
                if (mPlayerView != null) {
                    // Sound is turned on when the button is unchecked and off when it is checked.
                    mPlayerView.setOpenSound(!isChecked);
                } else {
                    view.setChecked(false);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });

        mBtnFullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation change is asked for only when both the callback and the player
                // are present, always with true.
                if (mControllerCallback != null && mPlayerView != null) {
                    mControllerCallback.onToggleScreenOrientation(true);
                }
                if (mPlayerContainer != null) {
                    mPlayerContainer.show();
                }
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerContainer = container;
        mPlayerView = playerView;

        StartParams startParams = playerView.getStartParams();
        EZDeviceInfo deviceInfo = mPlayerView.getDeviceInfo();

        // The title from the start params is used when it is not empty; otherwise the device's
        // name from the player's device info is used.
        mTvTitle.setText(TextUtils.isEmpty(startParams.getTitle()) ? deviceInfo.getDeviceName() : startParams.getTitle());
    }

    /**
     * Lets the owner set the play toggle, for example to match the player's state.
     */
    public void setBtnPlayChecked(boolean checked) {
        mBtnPlay.setChecked(checked);
    }

    public void setBtnSoundChecked(boolean checked) {
        mBtnSound.setChecked(checked);
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }
}
