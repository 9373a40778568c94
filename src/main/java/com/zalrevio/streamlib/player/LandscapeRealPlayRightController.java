/*
 * Right-side panel for the landscape controls. It holds either a YunTai pad with zoom buttons or a
 * video-level choice, and it slides in and out horizontally. The owner picks a panel through
 * showYunTaiController or showVideoLevelController. hide, which the close button also calls,
 * clears the panel, slides out and then reports onClose to the registered Callback.
 */
package com.zalrevio.streamlib.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalrevio.streamlib.R;
import com.zalrevio.streamlib.bean.OptionsParams;
import com.zalrevio.streamlib.view.ShowHideLayout;
import com.zalrevio.streamlib.view.YunTaiControllerButton;
import com.zalrevio.streamlib.view.YunTaiControllerView;

public class LandscapeRealPlayRightController extends FrameLayout implements IPlayerController {
    private YunTaiControllerView mControllerView;
    private YunTaiControllerButton mControllerEnlarge;
    private YunTaiControllerButton mControllerNarrow;
    private ShowHideLayout mRightController;
    private LinearLayout mYunTaiLayout;
    private RadioGroup mVideoLevelLayout;
    private ImageView mBtnClose;
    private Callback mCallback;

    public LandscapeRealPlayRightController(Context context) {
        this(context, null);
    }

    public LandscapeRealPlayRightController(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LandscapeRealPlayRightController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.stream_layout_landscape_real_play_right_controller, this, true);
        initView();
    }

    private void initView() {
        mRightController = findViewById(R.id.right_controller);
        mYunTaiLayout = findViewById(R.id.yun_tai_layout);
        mControllerView = findViewById(R.id.controller_view);
        mControllerEnlarge = findViewById(R.id.controller_enlarge);
        mControllerNarrow = findViewById(R.id.controller_narrow);
        mVideoLevelLayout = findViewById(R.id.video_level_layout);
        mBtnClose = findViewById(R.id.btn_close);
        setListener();
    }

    private void setListener() {
        mBtnClose.setOnClickListener(v -> hide());
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        // The zoom buttons are linked to the YunTai view only when the options allow zoom, while
        // the YunTai view always receives the player view.
        OptionsParams optionsParams = playerView.getOptionsParams();
        if (optionsParams != null && optionsParams.isSupportZoom()) {
            mControllerEnlarge.setControllerView(mControllerView);
            mControllerNarrow.setControllerView(mControllerView);
        }
        mControllerView.setPlayerView(playerView);
    }

    public void showYunTaiController() {
        // Chooses the inner panel before sliding in, so the right content is visible as the
        // animation starts.
        mRightController.show(mYunTaiLayout);
        toggleVisible(true);
    }

    public void showVideoLevelController() {
        mRightController.show(mVideoLevelLayout);
        toggleVisible(true);
    }

    private void toggleVisible(boolean visible) {
        ValueAnimator animator;
        if (visible) {
            // Slide-in moves translationX from the current width down to 0 over 300 ms; a
            // 200-pixel-wide panel, for example, starts 200 pixels to the right. Slide-out runs
            // from 0 up to the width.
            animator = ValueAnimator.ofInt(getWidth(), 0);
        } else {
            animator = ValueAnimator.ofInt(0, getWidth());
        }
        animator.setDuration(300);
        animator.addUpdateListener(animation -> setTranslationX((int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // For showing, visibility is set at the start, so the panel is visible while it
                // slides in.
                if (visible) {
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // For hiding, GONE and onClose wait until the slide ends, so the panel stays
                // visible during the animation.
                if (!visible) {
                    setVisibility(GONE);
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                }
            }
        });
        animator.start();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void hide() {
        // Clears the inner panel first, then slides out. Every hide ends with the onClose
        // callback, if one is set.
        mRightController.show((View) null);
        toggleVisible(false);
    }

    public void setYunTaiEnable(boolean enable, String tips) {
        // Passes the enabled state and the tip straight to the YunTai view.
        mControllerView.setEnable(enable, tips);
    }

    /**
     * Notified once the panel has finished hiding.
     */
    public interface Callback {
        void onClose();
    }
}
