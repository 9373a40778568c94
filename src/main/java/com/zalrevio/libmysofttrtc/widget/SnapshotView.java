/*
 * Shows a small rounded thumbnail of an image file that hides itself two seconds after it appears,
 * unless the user touches it. displayFile sizes the inner ImageView from the file's pixel size and
 * loads the image with Glide. When loading succeeds, the view slides back into place and the hide
 * timer starts. A touch cancels the timer. A tap fires the stored click listener and restarts the
 * timer. A horizontal drag slides the view left, and on release it either snaps back or slides
 * fully off the left edge.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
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

    /**
     * Scales the file's own pixel size: a 1080x1920 image gives a 288x512 pixel ImageView.
     */
    private static final float RATIO = 0.26666668f;
    private static final long HIDE_DURATION = 2000;

    /**
     * Only sets visibility to GONE; it does not reset the translation, which onResourceReady does
     * instead.
     */
    private final Runnable hideAction = () -> setVisibility(View.GONE);

    private final ImageView imageView;

    /**
     * One sixth of the system touch slop, so a small move already counts as a drag; a slop of 24px
     * gives 4px here.
     */
    private final int touchSlop;

    /**
     * Read once when the view is attached, and used so a swipe can also carry the view past its
     * own left margin.
     */
    private int leftMargin;

    public SnapshotView(@NonNull Context context) {
        this(context, null);
    }

    public SnapshotView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnapshotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setRadius(QMUIDisplayHelper.dp2px(context, 8));
        setBackgroundColor(0xFFFFFFFF);

        imageView = new ImageView(context);
        int margin = QMUIDisplayHelper.dp2px(context, 6);
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(margin, margin, margin, margin);
        addView(imageView, layoutParams);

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
        removeCallbacks(hideAction);
    }

    public void displayFile(File file) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image dimensions into options, without decoding its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = (int) (options.outWidth * RATIO);
        params.height = (int) (options.outHeight * RATIO);
        imageView.setLayoutParams(params);

        Context context = getContext();
        Glide.with(context)
                .load(file)
                .transform(new CenterCrop(), new GlideRoundTransform(QMUIDisplayHelper.dp2px(context, 4)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // A thumbnail swiped off screen earlier is brought back to its resting
                        // position before it is shown.
                        setTranslationX(0);
                        setVisibility(View.VISIBLE);
                        // An earlier thumbnail's pending hide is dropped, so this one gets its full
                        // time.
                        removeCallbacks(hideAction);
                        postDelayed(hideAction, HIDE_DURATION);
                        // Returning false lets Glide go on and set the drawable on imageView.
                        return false;
                    }
                })
                .into(imageView);
    }

    private float x;
    private boolean isClick;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getRawX();
                // The thumbnail must not disappear while a finger is on it.
                removeCallbacks(hideAction);
                isClick = true;
                break;

            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX();
                float dx = newX - x;
                // x moves only once a step passes the slop, so slow drags are counted from the
                // last accepted position.
                if (Math.abs(dx) > touchSlop) {
                    x = newX;
                    // The offset is kept between -(width + leftMargin) and 0, so the view can
                    // slide only left. With width 300 and margin 20 the range is -320 to 0.
                    setTranslationX(Math.max(-getWidth() - leftMargin, Math.min(0, getTranslationX() + dx)));
                    isClick = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A touch counts as a tap only if no move passed the slop.
                if (isClick) {
                    postDelayed(hideAction, HIDE_DURATION);
                    if (onClickListener != null) onClickListener.onClick(this);
                } else {
                    // The snap threshold is a quarter of the width plus the margin: with width 300
                    // and margin 20 it is -95, so releasing at -80 snaps back and releasing at
                    // -120 slides out to -320.
                    float end = -getWidth() / 4f - leftMargin;
                    ValueAnimator animator;
                    if (getTranslationX() > end) {
                        animator = ValueAnimator.ofFloat(getTranslationX(), 0);
                        postDelayed(hideAction, HIDE_DURATION);
                    } else {
                        // Swiped out, the view stays VISIBLE off screen with no hide timer until
                        // the next displayFile resets it.
                        animator = ValueAnimator.ofFloat(getTranslationX(), -getWidth() - leftMargin);
                    }
                    animator.setDuration(200);
                    animator.addUpdateListener(animation -> setTranslationX((Float) animation.getAnimatedValue()));
                    animator.start();
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what makes the later MOVE and UP events
        // arrive here.
        return true;
    }

    private OnClickListener onClickListener;

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.onClickListener = l;
    }
}
