/*
 * Shows a remote video stream in a TextureView-backed view that can be moved into a small floating
 * system overlay window. Each showFloatingWindow variant lazily builds a rounded black container
 * and fills it with the video (or a given view) at full size, plus a close button or a name bar.
 * It then adds the container to the WindowManager, reusing the container's own layout params when
 * it already has any. A touch listener on the container drags the window, reports a plain tap
 * through Callback.onOpen, and in edge mode slides the window to the nearer side on release.
 * Screen size is cached and refreshed on configuration change for sizing and clamping.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalrevio.libmysofttxrtc.R;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class GlobalVideoView extends TXCloudVideoView {

    /**
     * Receives user actions on the floating window: onOpen for a tap that did not drag, onClose
     * for a click on the close button.
     */
    public interface Callback {
        void onClose();

        void onOpen();
    }

    private final WindowManager windowManager;
    private QMUIFrameLayout floatingWindowContainer;
    private final int touchSlop;
    private int screenWidth;
    private int screenHeight;
    private ImageView floatingWindowCloseBtn;
    private TextView userName;
    private ImageView muteAudio;
    private LinearLayout llUserName;
    private Callback callback;

    public GlobalVideoView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        addVideoView(new TextureView(context));
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Uses a sixth of the system drag slop, so small finger moves already drag the window; for
        // example a scaled slop of 24 px gives a threshold of 4 px (integer division).
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 6;
        screenWidth = QMUIDisplayHelper.getScreenWidth(context);
        screenHeight = QMUIDisplayHelper.getScreenHeight(context);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the cached size current after a rotation, since the default window size and the
        // drag bounds are computed from it.
        screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
        screenHeight = QMUIDisplayHelper.getScreenHeight(getContext());
    }

    /**
     * Acts only while the container is attached. Emptying it afterwards detaches the video view
     * and its extras, so they can be given a new parent.
     */
    public void hideFloatingWindow() {
        if (floatingWindowContainer != null && floatingWindowContainer.getParent() != null) {
            windowManager.removeView(floatingWindowContainer);
            floatingWindowContainer.removeAllViews();
        }
    }

    /**
     * Floats an arbitrary view in place of this one, building edge mode if needed. The view is
     * added directly, so it must have no parent yet, and the name bar is never added here.
     */
    public void showFloatingWindow(View view) {
        if (floatingWindowContainer != null && floatingWindowContainer.getParent() != null) {
            return;
        }
        if(floatingWindowContainer == null || floatingWindowCloseBtn == null) {
            initFloatingWindow(getContext(), true);
        }
        floatingWindowContainer.removeAllViews();
        view.setEnabled(false);
        floatingWindowContainer.addView(view, new ViewGroup.LayoutParams(-1, -1));
        if (floatingWindowCloseBtn != null) {
            floatingWindowContainer.addView(floatingWindowCloseBtn, new FrameLayout.LayoutParams(-2, -2) {{
                gravity = Gravity.END;
            }});
        }

        // The default window is 24% of the screen width, with a height of about 14/9 of that
        // width. For example, 1080 px gives a width of 259 and a height of 402. It is anchored
        // bottom-right and lifted 100dp. Its flags pass touches outside it to the windows behind
        // and keep key focus away from it.
        windowManager.addView(floatingWindowContainer, floatingWindowContainer.getLayoutParams() == null ? new WindowManager.LayoutParams() {{
            format = PixelFormat.RGBA_8888;
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            width = (int) (screenWidth * 0.24F);
            height = (int) (width * 1.5555556F);
            gravity = Gravity.END | Gravity.BOTTOM;
            y = QMUIDisplayHelper.dp2px(getContext(), 100);
        }} : floatingWindowContainer.getLayoutParams());
    }

    public void showFloatingWindow() {
        showFloatingWindow(true);
    }

    /**
     * When true, the window gets a close button, stays fully on screen while dragged and snaps to
     * a side edge on release. When false, it gets a name bar instead and is placed near the top
     * right.
     */
    public void showFloatingWindow(boolean edgeAttraction) {
        if (floatingWindowContainer != null && floatingWindowContainer.getParent() != null) {
            return;
        }
        // Built once per mode: the close button marks edge mode, the name bar the other.
        if(floatingWindowContainer == null || (edgeAttraction ? floatingWindowCloseBtn : llUserName) == null) {
            initFloatingWindow(getContext(), edgeAttraction);
        }
        // A view can have only one parent, so this view is first taken out of any layout that
        // holds it.
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        floatingWindowContainer.removeAllViews();
        floatingWindowContainer.addView(this, new ViewGroup.LayoutParams(-1, -1));
        // Adds whichever extras exist. This can be both the close button and the name bar once
        // both modes have been built, because rebuilding replaces the container but keeps the
        // earlier extras.
        if (floatingWindowCloseBtn != null) {
            floatingWindowContainer.addView(floatingWindowCloseBtn, new FrameLayout.LayoutParams(-2, -2) {{
                gravity = Gravity.END;
            }});
        }
        if (llUserName != null) {
            floatingWindowContainer.addView(llUserName, new FrameLayout.LayoutParams(-1, -2) {{
                gravity = Gravity.BOTTOM;
            }});
        }

        windowManager.addView(floatingWindowContainer, floatingWindowContainer.getLayoutParams() == null ? new WindowManager.LayoutParams() {{
            format = PixelFormat.RGBA_8888;
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            width = (int) (screenWidth * 0.24F);
            height = (int) (width * 1.5555556F);
            gravity = Gravity.END | Gravity.BOTTOM;
            if (edgeAttraction) {
                y = QMUIDisplayHelper.dp2px(getContext(), 100);
            } else {
                // Measured up from the bottom because of the BOTTOM gravity. For example, with a
                // 2340 px screen at density 3, y is 2340 - 600 = 1740, so the window sits near the
                // top.
                x = QMUIDisplayHelper.dp2px(getContext(), 8);
                y = screenHeight - QMUIDisplayHelper.dp2px(getContext(), 200);
            }
        }} : floatingWindowContainer.getLayoutParams());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initFloatingWindow(Context context, boolean edgeAttraction) {
        floatingWindowContainer = new QMUIFrameLayout(context);
        floatingWindowContainer.setBackgroundColor(Color.BLACK);
        floatingWindowContainer.setRadius(QMUIDisplayHelper.dp2px(context, 8));

        if (edgeAttraction) {
            floatingWindowCloseBtn = new ImageView(context);
            int padding = QMUIDisplayHelper.dp2px(context, 10);
            floatingWindowCloseBtn.setPadding(padding, padding, padding, padding);
            floatingWindowCloseBtn.setImageResource(R.drawable.txrtc_close_small);
        } else {
            llUserName = new LinearLayout(getContext());
            int v = QMUIDisplayHelper.dp2px(context, 2);
            llUserName.setPadding(0, v, 0, v);
            llUserName.setOrientation(LinearLayout.HORIZONTAL);
            llUserName.setGravity(Gravity.CENTER_VERTICAL);
            llUserName.setBackgroundColor(Color.parseColor("#333333"));
            muteAudio = new ImageView(context);
            muteAudio.setImageResource(R.drawable.txrtc_small_audio);
            userName = new TextView(context);
            userName.setSingleLine(true);
            userName.setEllipsize(TextUtils.TruncateAt.END);
            userName.setTextColor(Color.WHITE);
            llUserName.addView(muteAudio);
            llUserName.addView(userName);
        }


        floatingWindowContainer.setOnTouchListener(new OnTouchListener() {
            // These hold the raw position at the last accepted move, not the position of the
            // latest event. This lets small jitters add up until they pass touchSlop.
            private float x, y;
            private boolean isClick;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        x = ev.getRawX();
                        y = ev.getRawY();
                        isClick = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float moveX = ev.getRawX();
                        float moveY = ev.getRawY();
                        float detX = moveX - x;
                        float detY = moveY - y;
                        if (Math.abs(detX) > touchSlop || Math.abs(detY) > touchSlop) {
                            x = moveX;
                            y = moveY;
                            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingWindowContainer.getLayoutParams();
                            if (edgeAttraction) {
                                // Offsets grow toward the left and top because of END | BOTTOM
                                // gravity, so the delta is subtracted. Here the window is kept
                                // fully on screen, by the window's own size.
                                lp.x = (int) Math.min(screenWidth - lp.width, Math.max(0, lp.x - detX));
                                lp.y = (int) Math.min(screenHeight - lp.height, Math.max(0, lp.y - detY));
                            } else {
                                // Clamps only at the right and bottom edges, so in this mode the
                                // window can be dragged partly past the left or top of the screen.
                                lp.x = (int) Math.max(0, lp.x - detX);
                                lp.y = (int) Math.max(0, lp.y - detY);
                            }
                            windowManager.updateViewLayout(floatingWindowContainer, lp);
                            isClick = false;
                        }
                        break;
                    }
                    // A release with no accepted move counts as a tap. Otherwise, edge mode
                    // animates x to 0 (right edge) or to screenWidth - width (left edge),
                    // whichever half the window is in.
                    case MotionEvent.ACTION_UP: {
                        if (isClick) {
                            if (callback != null)
                                callback.onOpen();
                        } else if (edgeAttraction) {
                            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingWindowContainer.getLayoutParams();
                            // For example, with a screen 1080 px wide and a window 259 px wide,
                            // the midpoint is 821 / 2 = 410. An x of 500 then animates to 821,
                            // which pins the window to the left edge.
                            ValueAnimator animator = ValueAnimator.ofInt(lp.x, lp.x > (screenWidth - lp.width) / 2 ? screenWidth - lp.width : 0);
                            animator.setDuration(200);
                            animator.addUpdateListener(animation -> {
                                // Changes the same params object the window holds, so each frame
                                // only has to push it back through updateViewLayout.
                                lp.x = (Integer) animation.getAnimatedValue();
                                // A tap right after the release may already have closed the window.
                                if (floatingWindowContainer.getParent() != null)
                                    windowManager.updateViewLayout(floatingWindowContainer, lp);
                            });
                            animator.start();
                        }
                        break;
                    }
                }
                // Consumes the gesture, or the window gets no move or up after its down.
                return true;
            }
        });

        if (floatingWindowCloseBtn != null) {
            // The callback is read at click time, so setCallback may be called before or after the
            // window is built.
            floatingWindowCloseBtn.setOnClickListener(v -> {
                if (callback != null)
                    callback.onClose();
            });
        }
    }

    /**
     * Affects only the current container; a later rebuild of the window does not keep the color.
     */
    public void setBorderColor(int color) {
        if (floatingWindowContainer != null) {
            floatingWindowContainer.setBorderColor(color);
        }
    }

    /**
     * Does nothing until name-bar mode has been built.
     */
    public void setMuteAudioImageRes(int resid) {
        if (muteAudio != null)
            muteAudio.setImageResource(resid);
    }

    public void setUserName(String userName) {
        if (this.userName == null)
            return;

        this.userName.setText(userName);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns null before the first show builds the container.
     */
    public QMUIFrameLayout getFloatingWindowContainer() {
        return floatingWindowContainer;
    }
}
