/*
 * A hold-to-finish button: pressing it fades in a tip image and sweeps a ring clockwise around the
 * button, and letting go fades the tip out and rewinds the ring. A single ProgressRunnable, posted
 * on the view every 30 ms, moves the shared progress angle, redraws, and reports steps through
 * Callback.countDown. A full ring calls onFinish.
 */
package com.zalrevio.libmysofttrtc.widget;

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

import com.zalrevio.libmysofttrtc.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class FinishButton extends FrameLayout {
    /**
     * Delay in milliseconds between progress ticks.
     */
    private static final int INTERVAL = 30;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();
    private ImageButton mBtnAction;
    private ImageView mIvTips;
    private ProgressRunnable progressRunnable;
    /**
     * Sweep angle of the ring in degrees, clamped to 0 and 360 at the end of each tick.
     */
    private float progress = 0;
    private Callback callback;

    public FinishButton(Context context) {
        this(context, null);
    }

    public FinishButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinishButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.trtc_finish_button, this);
        initView();
        progressPaint.setColor(Color.parseColor("#4962FD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initView() {
        mBtnAction = findViewById(R.id.btn_action);
        mIvTips = findViewById(R.id.iv_tips);
        mBtnAction.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    playTipsAnimation(true);
                    playProgressAnimation(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    playTipsAnimation(false);
                    playProgressAnimation(false);
                    break;
            }
            // Consumes the touch so that ACTION_UP (or ACTION_CANCEL) arrives and the ring can
            // rewind.
            return true;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LayoutParams layoutParams = (LayoutParams) mIvTips.getLayoutParams();
        // Lifts the tip by half its own height plus half the button's height.
        layoutParams.bottomMargin = mIvTips.getMeasuredHeight() / 2 + mBtnAction.getMeasuredHeight() / 2;
        mIvTips.setLayoutParams(layoutParams);
        // The ring's bounds are the button's bounds grown by 9 dp on each side, so the 3 dp stroke
        // sits outside the button.
        progressRect.set(mBtnAction.getLeft(), mBtnAction.getTop(), mBtnAction.getRight(), mBtnAction.getBottom());
        progressRect.inset(-QMUIDisplayHelper.dp2px(getContext(), 9), -QMUIDisplayHelper.dp2px(getContext(), 9));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise by progress degrees.
        canvas.drawArc(progressRect, -90, progress, false, progressPaint);
    }

    private void playTipsAnimation(boolean isShow) {
        if (isShow) {
            mIvTips.animate().alpha(1f).setDuration(200).start();
        } else {
            mIvTips.animate().alpha(0f).setDuration(200).start();
        }
    }

    private void playProgressAnimation(boolean isAdvance) {
        if (progressRunnable == null) {
            // FrameLayout skips onDraw by default, so drawing is turned on the first time the ring
            // is needed.
            setWillNotDraw(false);
            progressRunnable = new ProgressRunnable();
        }
        progressRunnable.setAdvance(isAdvance);
        // Removing before posting keeps a single tick chain pending, so pressing again while the
        // ring rewinds just reverses direction from the current angle.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void countDown(boolean isAdvance, int second, int total);

        void onFinish();
    }

    private class ProgressRunnable implements Runnable {
        private boolean advance;

        void setAdvance(boolean advance) {
            this.advance = advance;
        }

        @Override
        public void run() {
            // 5.4 degrees per tick, a full circle takes about 2 seconds
            if (advance) {
                progress += 5.4f;
            } else {
                progress -= 5.4f;
            }
            invalidate();
            // The next tick is queued before the bound checks so the removeCallbacks calls below
            // can cancel it once a bound is hit.
            postDelayed(this, INTERVAL);
            if (callback != null) {
                // Steps come from the unclamped angle, e.g. 180 degrees reports (int)(180*3/360) =
                // 1 of 3; the last forward tick reports 3, and the last tick of a rewind reports
                // 0.
                callback.countDown(advance, (int) (progress * TOTAL_STEP / 360), TOTAL_STEP);
            }
            if (progress <= 0) {
                progress = 0;
                removeCallbacks(this);
            }
            // Reaching 360 while held stops the ticks and calls onFinish once; releasing
            // afterwards rewinds from 360 without finishing again.
            if (progress >= 360) {
                progress = 360;
                removeCallbacks(this);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }

        private static final int TOTAL_STEP = 3;
    }
}
