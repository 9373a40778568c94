/*
 * Wraps an inflated action button that toggles a selected talkback state and, while selected,
 * draws expanding rings around it. The click handler flips the selection and starts or stops the
 * ring animation, then notifies the listener. While disabled, it reports the click without
 * changing the selection. rippleRunnable adds a new ring every second, and onDraw draws the live
 * rings. Each ring's radius and alpha come from its age, and drawing keeps asking for redraws
 * every 30ms while any ring remains. onMeasure supplies the smallest and largest ring radii.
 */
package com.zalrevio.libmysofttrtc.widget;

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

import com.zalrevio.libmysofttrtc.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TalkbackButton extends FrameLayout {

    private static final int RIPPLE_MAX_ALPHA = 40;
    private static final int RIPPLE_MIN_ALPHA = 0;
    /**
     * Each ring lives 5s and a new one starts every 1s, so about five rings are on screen at once.
     */
    private static final long RIPPLE_DURATION = 5000;
    private static final long RIPPLE_INTERVAL = 1000;

    private ImageButton mBtnAction;

    private final Paint ripplePaint;
    private final Interpolator rippleInterpolator;
    private final List<RippleProp> rippleProps;
    private final Runnable rippleRunnable;
    private float rippleMinRadius, rippleMaxRadius;

    public TalkbackButton(@NonNull Context context) {
        this(context, null);
    }

    public TalkbackButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkbackButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.trtc_talkback_button, this);
        initView();

        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rippleInterpolator = new DecelerateInterpolator();
        rippleProps = new ArrayList<>();
        // Reposts itself, so rings keep being added until playRippleAnimation(false) or detaching
        // removes the callback.
        rippleRunnable = new Runnable() {

            @Override
            public void run() {

                rippleProps.add(new RippleProp());

                invalidate();

                postDelayed(this, RIPPLE_INTERVAL);
            }
        };

        ripplePaint.setColor(Color.parseColor("#4962FD"));
    }

    private void initView() {
        mBtnAction = findViewById(R.id.btn_action);
        mBtnAction.setOnClickListener(v -> {
            // A disabled click leaves the selection unchanged and reports it with isDisabledClick
            // true.
            if (isDisable) {
                // 禁止时点击
                if (onCheckedChangeListener != null) onCheckedChangeListener.onCheckedChanged(true, v.isSelected());
            } else {
                v.setSelected(!v.isSelected());

                playRippleAnimation(v.isSelected());

                if (onCheckedChangeListener != null) onCheckedChangeListener.onCheckedChanged(false, v.isSelected());
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Rings grow from the button's edge, half its height, out to half of this view's height.
        rippleMinRadius = mBtnAction.getMeasuredHeight() / 2f;
        rippleMaxRadius = getMeasuredHeight() / 2f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(rippleRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRipple(canvas);
    }

    private void drawRipple(Canvas canvas) {

        Iterator<RippleProp> iterator = rippleProps.iterator();
        while (iterator.hasNext()) {
            RippleProp prop = iterator.next();
            if (System.currentTimeMillis() - prop.createTime < RIPPLE_DURATION) {
                prop.advance();
                ripplePaint.setAlpha(prop.alpha);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, prop.radius, ripplePaint);
            } else {
                iterator.remove();
            }
        }

        if (!rippleProps.isEmpty()) {
            // Redraws continue while rings remain; after stopping, the cleared list lets the loop
            // end on its own.
            postInvalidateDelayed(30);
        }
    }

    private void playRippleAnimation(boolean play) {
        if (play) {
            // FrameLayout skips onDraw while willNotDraw is true, so it has to be turned off for
            // rings to be drawn.
            setWillNotDraw(false);
            post(rippleRunnable);
        } else {
            setWillNotDraw(true);
            removeCallbacks(rippleRunnable);
            rippleProps.clear();
        }
    }

    private OnCheckedChangeListener onCheckedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    private boolean isDisable;

    /**
     * Only swaps the button image; the selected state and any running rings are left as they are.
     */
    public void setDisable(boolean isDisable) {
        this.isDisable = isDisable;
        if (isDisable) {
            mBtnAction.setImageResource(R.drawable.trtc_talkback_disable);
        } else {
            mBtnAction.setImageResource(R.drawable.trtc_talkback_btn);
        }
    }

    private class RippleProp {

        long createTime;
        float radius;
        int alpha;

        RippleProp() {
            createTime = System.currentTimeMillis();
        }

        void advance() {
            // With DecelerateInterpolator's default factor the curve is 1-(1-t)^2: at 2500ms t is
            // 0.5, which gives 0.75, so alpha is 40*0.25 = 10 and the radius is three quarters of
            // the way to the maximum.
            float percent = (System.currentTimeMillis() - createTime) * 1f / RIPPLE_DURATION;
            float interpolation = rippleInterpolator.getInterpolation(percent);
            alpha = (int) ((RIPPLE_MAX_ALPHA - RIPPLE_MIN_ALPHA) * (1 - interpolation));
            radius = rippleMinRadius + (rippleMaxRadius - rippleMinRadius) * interpolation;
        }
    }

    public interface OnCheckedChangeListener {
        /**
         * @param isDisabledClick   是否是点击禁用按钮时的回调
         * @param isTalkback        按钮当前是否处于选中状态
         */
        void onCheckedChanged(boolean isDisabledClick, boolean isTalkback);
    }
}
