/*
 * A TRTC video view backed by a TextureView that can move itself into a floating overlay window
 * and back. showFloatingWindow detaches the view from its parent and places it, with a close
 * button, in a rounded container added through WindowManager. hideFloatingWindow removes and
 * empties that container, after which the view has no parent. Dragging moves the window within the
 * screen, releasing after a drag snaps it to a side, and a tap or the close button reports onOpen
 * or onClose through Callback.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrevio.libmysofttrtc.R;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class GlobalVideoView extends TXCloudVideoView {
    private final int touchSlop;
    private final WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private ImageView floatingWindowCloseBtn;
    private QMUIFrameLayout floatingWindowContainer;
    private Callback callback;

    public GlobalVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        addVideoView(new TextureView(context));
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // A sixth of the system slop, so small drags already start moving the window.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 6;
        screenWidth = QMUIDisplayHelper.getScreenWidth(context);
        screenHeight = QMUIDisplayHelper.getScreenHeight(context);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size is refreshed on configuration changes such as rotation, because the drag
        // bounds and the snap target use it.
        screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
        screenHeight = QMUIDisplayHelper.getScreenHeight(getContext());
    }

    public void hideFloatingWindow() {
        if (floatingWindowContainer != null && floatingWindowContainer.getParent() != null) {
            windowManager.removeView(floatingWindowContainer);
            floatingWindowContainer.removeAllViews();
        }
    }

    public void showFloatingWindow() {
        if (floatingWindowContainer != null && floatingWindowContainer.getParent() != null) {
            return;
        }
        if (floatingWindowContainer == null || floatingWindowCloseBtn == null) {
            initFloatingWindow(getContext());
        }
        // A view may have only one parent, so it leaves its current one before going into the
        // container.
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        floatingWindowContainer.removeAllViews();
        floatingWindowContainer.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floatingWindowContainer.addView(floatingWindowCloseBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
            {
                gravity = Gravity.END;
            }
        });
        // The first show builds the overlay parameters, and later shows reuse the container's
        // existing parameters, so the window comes back where it was last dragged.
        windowManager.addView(floatingWindowContainer,
                floatingWindowContainer.getLayoutParams() == null ? new WindowManager.LayoutParams() {
                    {
                        format = PixelFormat.RGBA_8888;
                        // Not touch modal lets touches outside the small window reach what is
                        // behind it, and not focusable keeps key input out of the overlay.
                        flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                        // Width is 24% of the screen width and height is 1.5555556 times that,
                        // e.g. a 1080 px screen gives 259 by 402.
                        width = (int) (screenWidth * 0.24f);
                        height = (int) (width * 1.5555556f);
                        // With bottom-end gravity, x and y count from the right and bottom edges,
                        // so the window starts at the lower right, 100 dp above the bottom.
                        gravity = Gravity.BOTTOM | Gravity.END;
                        y = QMUIDisplayHelper.dp2px(getContext(), 100);
                    }
                } : floatingWindowContainer.getLayoutParams());
    }

    private void initFloatingWindow(Context context) {
        floatingWindowContainer = new QMUIFrameLayout(context);
        floatingWindowContainer.setBackgroundColor(Color.BLACK);
        floatingWindowContainer.setRadius(QMUIDisplayHelper.dp2px(context, 5));
        floatingWindowCloseBtn = new ImageView(context);
        int padding = QMUIDisplayHelper.dp2px(context, 10);
        floatingWindowCloseBtn.setPadding(padding, padding, padding, padding);
        floatingWindowCloseBtn.setImageResource(R.drawable.trtc_close_small);
        floatingWindowContainer.setOnTouchListener(new OnTouchListener() {
            private float x, y;
            private boolean isClick;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getRawX();
                        y = event.getRawY();
                        isClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float nowX = event.getRawX();
                        float nowY = event.getRawY();
                        float deltaX = nowX - x;
                        float deltaY = nowY - y;
                        // Moves only once either axis passes the slop; x and y are then reset so
                        // each move applies just the distance since the last step.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            x = nowX;
                            y = nowY;
                            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingWindowContainer.getLayoutParams();
                            // Because x counts from the right edge, moving the finger right lowers
                            // x, hence the subtraction; both offsets are clamped so the window
                            // stays on screen, e.g. x stays within 0 to screenWidth minus the
                            // view's width.
                            layoutParams.x = (int) Math.min(screenWidth - getWidth(), Math.max(0, layoutParams.x - deltaX));
                            layoutParams.y = (int) Math.min(screenHeight - getHeight(), Math.max(0, layoutParams.y - deltaY));
                            windowManager.updateViewLayout(floatingWindowContainer, layoutParams);
                            isClick = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press with no move past the slop counts as a tap and reports onOpen.
                        if (isClick) {
                            if (callback != null) {
                                callback.onOpen();
                            }
                        } else {
                            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingWindowContainer.getLayoutParams();
                            ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.x,
                                    layoutParams.x > (screenWidth - getWidth()) / 2 ? (screenWidth - getWidth()) : 0);
                            valueAnimator.setDuration(200);
                            valueAnimator.addUpdateListener(animation -> {
                                layoutParams.x = (int) animation.getAnimatedValue();
                                windowManager.updateViewLayout(floatingWindowContainer, layoutParams);
                            });
                            valueAnimator.start();
                        }
                        break;
                }
                return false;
            }
        });
        floatingWindowCloseBtn.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onOpen();

        void onClose();
    }

}
