/*
 * A floating small video window: a TXCloudVideoView that renders into a TextureView, with a dark
 * strip below it holding a mute icon and an ellipsized user name. It starts near the top-right
 * corner and can be dragged anywhere on screen. A touch that never moves past the slop counts as a
 * click and goes to callOnClick. Screen size and slop are cached in fields, which are filled in
 * init, refreshed on a configuration change and used to clamp every drag step.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.customview.widget.ViewDragHelper;

import com.zalrevio.libmysofttxrtc.R;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class SmallTxCloudVideoView extends QMUIFrameLayout {
    private TXCloudVideoView txCloudVideoView;
    private ImageView muteAudio;
    private TextView userName;

    private ViewDragHelper viewDragHelper;
    /**
     * Screen size in pixels. The height adds the status bar height, so the lower drag bound sits
     * that much further down.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * A sixth of the system touch slop, so a drag begins after only a small movement.
     */
    private int touchSlop;
    private float lastX;
    private float lastY;
    private boolean isClick;

    public SmallTxCloudVideoView(Context context) {
        this(context, null);
    }

    public SmallTxCloudVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallTxCloudVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBorderWidth(5);
        LinearLayout outerLinearLayout = new LinearLayout(getContext());
        outerLinearLayout.setOrientation(LinearLayout.VERTICAL);
        txCloudVideoView = new TXCloudVideoView(getContext());
        // Installs a new TextureView as the render surface in place of the video view's default
        // one.
        txCloudVideoView.removeVideoView();
        txCloudVideoView.addVideoView(new TextureView(getContext()));

        LinearLayout linearLayout = new LinearLayout(getContext());
        int margin = QMUIDisplayHelper.dp2px(getContext(), 2);
        linearLayout.setPadding(0, margin, 0, margin);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#333333"));
        muteAudio = new ImageView(getContext());
        muteAudio.setImageResource(R.drawable.txrtc_small_audio);

        userName = new TextView(getContext());
        userName.setText("李四六六六六六六六六六六哈哈");
        userName.setSingleLine(true);
        userName.setEllipsize(TextUtils.TruncateAt.END);
        userName.setTextColor(Color.WHITE);
        userName.setTextSize(12);
        linearLayout.addView(muteAudio);
        linearLayout.addView(userName);

        outerLinearLayout.addView(txCloudVideoView);
        // The fields are still zero during construction, so this branch always runs here;
        // onTouchEvent repeats the same guard.
        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
            screenHeight = QMUIDisplayHelper.getScreenHeight(getContext()) + QMUIDisplayHelper.getStatusBarHeight(getContext());
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 6;
        }
        // Example: a screen width of 1080 gives width 259, and height (int)(259 * 1.5555556) = 402
        // minus 12dp, so the video is taller than it is wide.
        int width = (int) (screenWidth * 0.24f);
        int height = (int) (width * 1.5555556f) - QMUIDisplayHelper.dp2px(getContext(), 12);
        // Reading the params only works after the addView above, which gives the child default
        // LinearLayout params.
        ViewGroup.LayoutParams layoutParams = txCloudVideoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        txCloudVideoView.setLayoutParams(layoutParams);
        outerLinearLayout.addView(linearLayout);

        addView(outerLinearLayout);
        // Puts the right edge 12dp from the screen's right side and the top 40dp down. With a
        // width of 1080 and 3 px per dp, that is 1080 - 259 - 36 = 785.
        setTranslationX(screenWidth - width - QMUIDisplayHelper.dp2px(getContext(), 12));
        setTranslationY(QMUIDisplayHelper.dp2px(getContext(), 40));
        setBackgroundColor(Color.BLACK);
        setRadius(QMUIDisplayHelper.dp2px(getContext(), 5));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
        screenHeight = QMUIDisplayHelper.getScreenHeight(getContext()) + QMUIDisplayHelper.getStatusBarHeight(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 6;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses raw screen coordinates, because view-relative ones would shift as the view itself
        // moves with each step.
        float currentX = event.getRawX();
        float currentY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = currentX;
                lastY = currentY;
                isClick = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (screenWidth == 0 || screenHeight == 0) {
                    screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
                    screenHeight = QMUIDisplayHelper.getScreenHeight(getContext()) + QMUIDisplayHelper.getStatusBarHeight(getContext());
                    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 6;
                }
                float deltaX = currentX - lastX;
                float deltaY = currentY - lastY;
                // lastX and lastY move only once the slop is passed, so small movements add up
                // until one step crosses it. After that, isClick stays false for the rest of the
                // gesture.
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    // Keeps the whole view on screen. For example, screenWidth 1080, width 269,
                    // current 800 and deltaX 50 gives 850, which is cut to 811.
                    float newX = Math.min(screenWidth - getWidth(), Math.max(0, getTranslationX() + deltaX));
                    float newY = Math.min(screenHeight - getHeight(), Math.max(0, getTranslationY() + deltaY));
                    setTranslationX(newX);
                    setTranslationY(newY);
                    lastX = currentX;
                    lastY = currentY;
                    isClick = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (isClick) {
                    callOnClick();
                }
                break;
        }
        // Always consumed, so ACTION_MOVE and ACTION_UP keep arriving here after the down.
        return true;
    }

    /**
     * Moves the view back to its starting corner using the cached width, for example after a
     * configuration change has updated that width.
     */
    public void initLocation() {
        int width = (int) (screenWidth * 0.24f);
        setTranslationX(screenWidth - width - QMUIDisplayHelper.dp2px(getContext(), 12));
        setTranslationY(QMUIDisplayHelper.dp2px(getContext(), 40));
    }

    public TXCloudVideoView getTxCloudVideoView() {
        return txCloudVideoView;
    }

    public void setMuteAudioImageRes(int res) {
        if (muteAudio != null) {
            muteAudio.setImageResource(res);
        }
    }

    public void setUserName(String userName) {
        if (this.userName == null) {
            return;
        }
        this.userName.setText(userName);
    }
}
