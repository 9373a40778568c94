/*
 * A landscape side panel that slides in from the right edge to show one of three sub-panels: talk,
 * pan-tilt controls, or a video level picker. bindViews must run first, since it stores the
 * PlayerView that setVideoLevel and the level buttons read, and builds the level buttons from the
 * camera info held at that time. Each show method picks one child in the ShowHideLayout and slides
 * the panel in through toggleVisible. hide, which the close button and the level buttons also
 * call, slides the panel out, sets it GONE and then notifies Callback.onClose.
 */
package com.zalrevio.libyingshi.player;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.bean.VideoLevel;
import com.zalrevio.libyingshi.util.VideoLevelUtils;
import com.zalrevio.streamlib.view.ShowHideLayout;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.List;

public class LandscapeRealPlayRightController extends FrameLayout implements IPlayerController {
    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;
    private Callback mCallback;

    private ShowHideLayout mRightController;
    private TalkControllerView mTalkControllerView;
    private LinearLayout mYunTaiLayout;
    private YunTaiControllerView mControllerView;
    private YunTaiControllerButton mControllerEnlarge;
    private YunTaiControllerButton mControllerNarrow;
    private RadioGroup mVideoLevelLayout;
    private ImageView mBtnClose;
    private ValueAnimator mAnimator;

    public LandscapeRealPlayRightController(Context context) {
        // Both shorter constructors lead into the three-argument one, so inflation and view lookup
        // happen in one place.
        this(context, null);
    }

    public LandscapeRealPlayRightController(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LandscapeRealPlayRightController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With attachToRoot set to true, the layout's root becomes a child of this view, which is
        // what lets the findViewById calls in initView find the sub-views.
        LayoutInflater.from(context)
                .inflate(R.layout.layout_landscape_real_play_right_controller, this, true);
        initView();
    }

    private void initView() {
        mRightController = findViewById(R.id.right_controller);
        mTalkControllerView = findViewById(R.id.talk_controller_view);
        mYunTaiLayout = findViewById(R.id.yun_tai_layout);
        mControllerView = findViewById(R.id.controller_view);
        mControllerEnlarge = findViewById(R.id.controller_enlarge);
        mControllerNarrow = findViewById(R.id.controller_narrow);
        mVideoLevelLayout = findViewById(R.id.video_level_layout);
        mBtnClose = findViewById(R.id.btn_close);
        setListener();
    }

    private void setListener() {
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer playerContainer, PlayerView playerView) {
        mPlayerContainer = playerContainer;
        mPlayerView = playerView;

        // deviceInfo is dereferenced below without a null check, so the PlayerView must already
        // hold device info when this runs; cameraInfo and startParams are allowed to be null.
        EZDeviceInfo deviceInfo = mPlayerView.getDeviceInfo();
        EZCameraInfo cameraInfo = mPlayerView.getCameraInfo();
        StartParams startParams = mPlayerView.getStartParams();

        mTalkControllerView.bindViews(playerContainer, playerView);
        mControllerView.setPlayerView(playerView);

        // The zoom buttons are linked to the pan-tilt view only when the device reports zoom
        // support; otherwise they are given no controller view.
        if (deviceInfo.isSupportZoom()) {
            mControllerEnlarge.setControllerView(mControllerView);
            mControllerNarrow.setControllerView(mControllerView);
        }

        if (cameraInfo != null) {
            // 设置清晰度相关按钮
            List<VideoLevel> videoLevels = VideoLevelUtils.getAvailableVideoLevels(cameraInfo.getVideoQualityInfos());
            final VideoLevel currentVideoLevel = VideoLevelUtils.getCurrentVideoLevel(cameraInfo.getVideoLevel());
            // One button is made per available level, added in list order; setVideoLevel depends
            // on this, because it maps a level's index in the same list to a child index in the
            // group.
            for (final VideoLevel level : videoLevels) {
                RadioButton button = (RadioButton) LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_landscape_video_level_radio_button, null);
                button.setText(level.name);
                mVideoLevelLayout.addView(button);
                button.setChecked(currentVideoLevel == level);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current level is read at click time, as an earlier switch may have
                        // changed it. The helper reports it back if the change fails.
                        mPlayerView.setVideoLevel(VideoLevelUtils.getCurrentVideoLevel(
                                mPlayerView.getCameraInfo().getVideoLevel()), level);
                        // Picking a level also slides the panel out, so a completed pick ends in
                        // Callback.onClose.
                        hide();
                    }
                });
            }
        }

        // Without start params the pan-tilt view keeps whatever enabled state it already had.
        if (startParams != null) {
            setYunTaiEnable(startParams.isEnablePtz(), startParams.getUnablePtzTips());
        }
    }

    /**
     * 手动设置视频清晰度选中项
     *
     * @param videoLevel 待选中项
     */
    public void setVideoLevel(VideoLevel videoLevel) {
        EZCameraInfo cameraInfo = mPlayerView.getCameraInfo();
        if (cameraInfo != null) {
            List<VideoLevel> videoLevels = VideoLevelUtils.getAvailableVideoLevels(cameraInfo.getVideoQualityInfos());
            // The list is rebuilt from the current camera info, so the index only matches a button
            // while the quality list is unchanged since bindViews. A level missing from the list
            // gives -1 and leaves the selection as it is.
            int index = videoLevels.indexOf(videoLevel);
            if (index >= 0) {
                // The buttons are inflated with no id; RadioGroup gives each added child that has
                // no id a generated one, so getId is usable here.
                mVideoLevelLayout.check(mVideoLevelLayout.getChildAt(index).getId());
            }
        }
    }

    /**
     * 通知对讲显示正在开始对讲状态
     */
    public void onTalkStarting() {
        mTalkControllerView.onStarting();
    }

    /**
     * 通知对讲显示已经开始对讲状态
     */
    public void onTalkStarted() {
        mTalkControllerView.onStarted();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void hide() {
        // The cast makes a null target pick the View overload of show.
        mRightController.show((View) null);
        toggleVisible(false);
    }

    public void showTalkController() {
        mRightController.show(mTalkControllerView);
        toggleVisible(true);
    }

    public void showYunTaiController() {
        mRightController.show(mYunTaiLayout);
        toggleVisible(true);
    }

    public void showVideoLevelController() {
        mRightController.show(mVideoLevelLayout);
        toggleVisible(true);
    }

    /**
     * Slides the panel by translationX. Showing runs from the current width to 0, and hiding runs
     * from 0 to the width. For example, with a width of 400 px, showing moves the panel from 400
     * to 0 over 300 ms. The width is read at call time.
     */
    private void toggleVisible(final boolean visible) {
        // A slide still running is dropped with its listeners, so an earlier hide cannot end
        // after this call and hide the panel again.
        if (mAnimator != null) {
            // Listeners are removed before cancel because cancel itself delivers onAnimationEnd,
            // which would run the old hide's end handler.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        ValueAnimator animator;
        if (visible) {
            animator = ValueAnimator.ofInt(getWidth(), 0);
        } else {
            animator = ValueAnimator.ofInt(0, getWidth());
        }
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTranslationX((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The panel becomes visible at the start of a show, so the slide can be seen. When
                // hiding, it is only made GONE at the end, so the slide-out plays in full.
                if (visible) {
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 根据flag判断当前进入的是显示状态还是隐藏状态
                if (!visible) {
                    // 隐藏状态，完全隐藏起来，关闭相关功能时候的回调
                    setVisibility(GONE);
                    // onClose fires only after a hide slide runs to its end; a show started during
                    // that slide drops the hide's listener, so onClose is skipped.
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /**
     * Can be called again after bindViews to change the pan-tilt state and the message shown when
     * it is disabled.
     */
    public void setYunTaiEnable(boolean enablePtz, String unablePtzTips) {
        mControllerView.setEnable(enablePtz, unablePtzTips);
    }

    /**
     * 当前控制层功能回调对象
     */
    public interface Callback {
        /**
         * Called once for each hide slide that finishes without being replaced.
         */
        void onClose();
    }
}
