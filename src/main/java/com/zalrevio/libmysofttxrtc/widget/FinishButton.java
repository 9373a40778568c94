/*
 * Turns a long press on the inner button into a circular progress ring that fills while the finger
 * is down and drains after release, calling onFinish once the ring is full. The touch listener
 * starts or reverses one shared runnable. That runnable re-posts itself every INTERVAL ms, changes
 * progress by a fixed step, redraws and reports through the callback. onMeasure positions the tip
 * image above the button and computes the ring's rectangle, and onDraw draws the arc from
 * progress.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.libmysofttxrtc.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

/**
 * 带进度条的结束按钮
 * 长按新增操作
 * 长按结束后减少操作
 * 进度超出总进度触发回调
 */
public class FinishButton extends FrameLayout {

    private static final int INTERVAL = 30; // 控制进度更新的间隔时间
    private ImageButton mBtnAction;
    private ImageView mIvTips;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();

    /**
     * Sweep angle in degrees; run clamps it back to 0 or 360 when a step overshoots.
     */
    private float progress = 0; // 当前进度, 范围 0~360
    private ProgressRunnable progressRunnable;
    private Callback callback;

    public FinishButton(@NonNull Context context) {
        this(context, null);
    }

    public FinishButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinishButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.txrtc_finish_button, this);
        initView();
        progressPaint.setColor(Color.parseColor("#4962FD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initView() {
        mBtnAction = findViewById(R.id.btn_action);
        mIvTips = findViewById(R.id.iv_tips);

        // Returning true consumes every event, so the button's own click handling is never
        // reached; only down, up and cancel change direction.
        mBtnAction.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    playTipsAnimation(true);
                    playProgressAnimation(true);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    playTipsAnimation(false);
                    playProgressAnimation(false);
                    break;
                }
            }
            return true;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LayoutParams params = (LayoutParams) mIvTips.getLayoutParams();
        // The bottom margin is half the tip's measured height plus half the button's measured
        // height.
        params.bottomMargin = mIvTips.getMeasuredHeight() / 2 + mBtnAction.getMeasuredHeight() / 2;
        mIvTips.setLayoutParams(params);

        progressRect.set(mBtnAction.getLeft(), mBtnAction.getTop(), mBtnAction.getRight(), mBtnAction.getBottom());
        // Negative insets grow the rectangle outward, so the ring is drawn 9 dp outside the
        // button's bounds.
        progressRect.inset(-QMUIDisplayHelper.dp2px(getContext(), 9), -QMUIDisplayHelper.dp2px(getContext(), 9)); // 向外扩展 9dp
    }

    // 绘制进度条
    @Override
    protected void onDraw(Canvas canvas) {
        // The arc starts at -90 degrees (the top) and sweeps progress degrees clockwise; nothing
        // is visible while progress is 0.
        canvas.drawArc(progressRect, -90, progress, false, progressPaint);
    }

    // 提示渐变动画
    private void playTipsAnimation(boolean isDown) {
        if (isDown) {
            mIvTips.animate().alpha(1).setDuration(200).start();
        } else {
            mIvTips.animate().alpha(0).setDuration(200).start();
        }
    }

    // 进度动画
    private void playProgressAnimation(boolean isDown) {
        // The runnable is created on first touch, and drawing is enabled at the same time because
        // a FrameLayout skips onDraw by default.
        if (progressRunnable == null) {
            setWillNotDraw(false);
            progressRunnable = new ProgressRunnable();
        }
        progressRunnable.setAdvance(isDown);
        // Removing before posting keeps at most one chain of the runnable queued, so a press
        // during draining just flips direction and continues from the current progress.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private class ProgressRunnable implements Runnable {
        private static final int TOTAL_STEP = 1; // 进度步数, step / TOTAL_STEP
        private boolean advance;

        void setAdvance(boolean advance) {
            this.advance = advance;
        }

        @Override
        public void run() {
            if (advance) {
                // Each tick moves 10.8 degrees; from 0 it takes about 34 ticks of 30 ms, roughly
                // one second, to reach 360.
                progress += 360 * 0.03f;
            } else {
                progress -= 360 * 0.03f;
            }
            invalidate();
            // The next tick is queued before the bounds checks, which is why the checks below must
            // remove it when progress reaches an end.
            postDelayed(this, INTERVAL);
            if (callback != null) {
                // The step is progress / 360 truncated and computed before clamping, so it is 0
                // until progress reaches 360 and then 1.
                callback.countDown(advance, (int) (progress * 1.0f / 360), TOTAL_STEP);
            }
            if (progress <= 0) {
                progress = 0;
                removeCallbacks(this);
            }
            // When the ring is full, ticking stops and onFinish fires; a later release starts
            // draining again from 360.
            if (progress >= 360) {
                progress = 360;
                removeCallbacks(this);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }
    }


    public interface Callback {
        void countDown(boolean isAdd, int step, int totalStep);

        void onFinish();
    }
}
