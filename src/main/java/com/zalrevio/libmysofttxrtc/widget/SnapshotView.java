/*
 * Shows a snapshot image as a white rounded card that hides itself two seconds after it appears.
 * displayFile loads the file with Glide. Once the image is ready, it moves the card back to its
 * resting spot, shows it and restarts the hide timer. Touching the card pauses the timer. A tap
 * fires the stored click listener and restarts the timer, while a leftward drag either snaps back
 * or slides the card off the left edge.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.io.File;

public class SnapshotView extends QMUIFrameLayout {
    private static final long HIDE_DURATION = 2000L;
    /**
     * The image size is this fraction of the screen's width and height; for example, 1080 x 2340
     * gives 288 x 624.
     */
    private static final float RATIO = 0.26666668f;

    /**
     * Every path that schedules a hide uses this one instance, so removeCallbacks on it cancels
     * whichever hide is pending.
     */
    private final Runnable hideAction = () -> setVisibility(GONE);
    private final ImageView imageView;
    private final int touchSlop;
    private float x;
    private boolean isClick;
    private OnClickListener onClickListener;
    /**
     * The left margin from this view's own layout params, read on attach; it stays zero if the
     * params carry no margins. The drag bounds add it so the card can clear the screen edge beyond
     * its margin.
     */
    private int leftMargin;

    public SnapshotView(Context context) {
        this(context, null);
    }

    public SnapshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRadius(QMUIDisplayHelper.dp2px(context, 8));
        setBackgroundColor(Color.WHITE);
        imageView = new ImageView(getContext());
        int margin = QMUIDisplayHelper.dp2px(context, 6);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (QMUIDisplayHelper.getScreenWidth(getContext()) * RATIO), (int) (QMUIDisplayHelper.getScreenHeight(getContext()) * RATIO));
        params.setMargins(margin, margin, margin, margin);
        addView(imageView, params);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 6;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) getLayoutParams();
            leftMargin = marginLayoutParams.leftMargin;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending hide so it does not run after the view has left the window.
        removeCallbacks(hideAction);
    }

    public void displayFile(File file) {
        Context context = getContext();
        // The image is center-cropped, then passed through GlideRoundTransform with a 4dp value.
        Glide.with(context).load(file).transform(
                new CenterCrop(), new GlideRoundTransform(QMUIDisplayHelper.dp2px(context, 4)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, and the card keeps its
                        // current visibility.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Undoes any earlier swipe-away so a new image appears in its resting
                        // place.
                        setTranslationX(0);
                        setVisibility(VISIBLE);
                        // An earlier card's pending hide must not cut this one short.
                        removeCallbacks(hideAction);
                        postDelayed(hideAction, HIDE_DURATION);
                        // Returning false lets Glide still put the drawable into imageView.
                        return false;
                    }
                }).into(imageView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                x = event.getRawX();
                // The card stays on screen for as long as a finger is on it.
                removeCallbacks(hideAction);
                isClick = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float newX = event.getRawX();
                float deltaX = newX - x;
                // x moves forward only once the slop is passed, so a slow drag adds up until one
                // step crosses it.
                if (Math.abs(deltaX) > touchSlop) {
                    x = newX;
                    float translationX = getTranslationX();
                    translationX = translationX + deltaX;
                    // Allows only leftward movement: for example, width 300 and leftMargin 20 keep
                    // the translation within [-320, 0].
                    float actualX = Math.max(-getWidth() - leftMargin, Math.min(0, translationX));
                    setTranslationX(actualX);
                    isClick = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isClick) {
                    postDelayed(hideAction, HIDE_DURATION);
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                } else {
                    // Sets the release cutoff. With width 300 and leftMargin 20, the target is
                    // -95. A card at -60 springs back to 0 and restarts the hide timer. A card at
                    // -150 slides to -320 and stays there, still VISIBLE but off screen, with no
                    // hide scheduled.
                    float target = -getWidth() / 4.0f - leftMargin;
                    ValueAnimator valueAnimator;
                    if (getTranslationX() > target) {
                        valueAnimator = ValueAnimator.ofFloat(getTranslationX(), 0f);
                        postDelayed(hideAction, HIDE_DURATION);
                    } else {
                        valueAnimator = ValueAnimator.ofFloat(getTranslationX(), -getWidth() - leftMargin);
                    }
                    valueAnimator.setDuration(200L);
                    valueAnimator.addUpdateListener(animation -> setTranslationX((Float) animation.getAnimatedValue()));
                    valueAnimator.start();
                }
                break;
            }
        }
        // Always consumed, so the moves and the up arrive here; the click is delivered only by the
        // ACTION_UP branch.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
