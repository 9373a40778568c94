/*
 * A toggle button that, while selected, draws rings spreading out from the inner button. Each
 * click flips the button's selected state, starts or stops the ripple loop, and reports the new
 * state. When disabled, a click changes nothing and only reports that it was refused, along with
 * the current state. The ripple loop adds a ring every second. onDraw advances and paints every
 * ring younger than five seconds, redrawing every 30ms until the list is empty.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.libmysofttxrtc.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TalkbackButton extends FrameLayout {
    private ImageButton mBtnAction;
    /**
     * Set only through setDisable and checked on each click.
     */
    private boolean isDisable;
    private OnCheckedChangeListener onCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isDisable, boolean isChecked);
    }

    public TalkbackButton(@NonNull Context context) {
        this(context, null);
    }

    public TalkbackButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkbackButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.txrtc_talkback_button, this);
        initView();
        // Field initializers run before this line, so ripplePaint already exists even though it is
        // declared further down.
        ripplePaint.setColor(Color.parseColor("#4962FD"));
    }

    private void initView() {
        mBtnAction = findViewById(R.id.btn_action);
        mBtnAction.setOnClickListener(v -> {
            // A disabled click keeps the selected state and any ripples as they are, and reports
            // true with the unchanged state.
            if (isDisable) {
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(true, v.isSelected());
                }
                return;
            }
            // The button's selected state is the checked state; no separate field holds it.
            v.setSelected(!v.isSelected());
            playRippleAnimation(v.isSelected());
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(false, v.isSelected());
            }
        });
    }

    private float rippleMinRadius;
    private float rippleMaxRadius;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rings grow from the inner button's edge out to this view's edge, both taken from
        // measured heights.
        rippleMinRadius = mBtnAction.getMeasuredHeight() / 2.0f;
        rippleMaxRadius = getMeasuredHeight() / 2.0f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(rippleRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawRipple runs here only after setWillNotDraw(false) has been set.
        drawRipple(canvas);
    }

    private static final long RIPPLE_DURATION = 5000L;
    private static final long RIPPLE_INTERVAL = 1000L;
    private static final int RIPPLE_MAX_ALPHA = 40;
    private static final int RIPPLE_MIN_ALPHA = 0;
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Interpolator rippleInterpolator = new DecelerateInterpolator();

    /**
     * The rings alive now, oldest first. With a 1s interval and a 5s life, about five exist at
     * once at most.
     */
    private final List<RippleProp> rippleProps = new ArrayList<>();

    private void drawRipple(Canvas canvas) {
        //绘制波澜
        Iterator<RippleProp> iterator = rippleProps.iterator();
        while (iterator.hasNext()) {
            RippleProp rippleProp = iterator.next();
            // Rings past their life are dropped here, while drawing, rather than by a timer.
            if (System.currentTimeMillis() - rippleProp.createTime < RIPPLE_DURATION) {
                rippleProp.advance();
                ripplePaint.setAlpha(rippleProp.alpha);
                canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, rippleProp.radius, ripplePaint);
            } else {
                iterator.remove();
            }
        }
        //重绘
        if (!rippleProps.isEmpty()) {
            // Keeps redrawing every 30ms while any ring is left; once the list is empty, the loop
            // ends.
            postInvalidateDelayed(30);
        }
    }

    private void playRippleAnimation(boolean play) {
        if (play) {
            // FrameLayout skips onDraw by default; this turns drawing on so the rings are painted.
            setWillNotDraw(false);
            post(rippleRunnable);
        } else {
            setWillNotDraw(true);
            // Stops new rings from being added and drops the existing ones.
            removeCallbacks(rippleRunnable);
            rippleProps.clear();
        }
    }

    /**
     * Reposts itself every second, so it keeps running until playRippleAnimation(false) or detach
     * removes it.
     */
    private final Runnable rippleRunnable = new Runnable() {
        @Override
        public void run() {
            rippleProps.add(new RippleProp());
            invalidate();
            postDelayed(this, RIPPLE_INTERVAL);
        }
    };

    private class RippleProp {
        int alpha;
        float radius;
        long createTime = System.currentTimeMillis();

        /**
         * Example at 2.5s: percent is 0.5, which the decelerate curve maps to 0.75. So alpha is 10
         * of 40, and the radius is three quarters of the way from min to max.
         */
        void advance() {
            long passed = System.currentTimeMillis() - createTime;
            float percent = passed * 1.0f / RIPPLE_DURATION;
            float mappedPercent = rippleInterpolator.getInterpolation(percent);
            alpha = (int) (RIPPLE_MAX_ALPHA * (1 - mappedPercent));
            radius = rippleMinRadius + mappedPercent * (rippleMaxRadius - rippleMinRadius);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Only swaps the image and the flag; the selected state and any running ripples stay as they
     * are.
     */
    public void setDisable(boolean disable) {
        isDisable = disable;
        if (disable) {
            mBtnAction.setImageResource(R.drawable.txrtc_talkback_disable);
        } else  {
            mBtnAction.setImageResource(R.drawable.txrtc_talkback_btn);
        }
    }
}
