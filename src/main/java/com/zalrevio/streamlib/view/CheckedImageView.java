/*
 * An image view that swaps between a normal and a checked drawable on each click and keeps the
 * checked flag across saved instance state. The constructor reads both drawables and the starting
 * state from XML. Clicks, programmatic calls and state restore all go through setChecked(boolean,
 * boolean), which sets the image and notifies the listener only when asked. Only clicks ask for
 * the notification.
 */
package com.zalrevio.streamlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.zalrevio.streamlib.R;

/**
 * 会改变选中状态的ImageView
 */
public class CheckedImageView extends AppCompatImageView {

    /**
     * Resource ids from the normal_src and checked_src attributes; 0 means unset.
     */
    private int normalSrc;
    private int checkedSrc;
    private boolean isChecked;

    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckedImageView(Context context) {
        this(context, null);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray mTypedArray = null;
            try {
                mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckedImageView);
                normalSrc = mTypedArray.getResourceId(R.styleable.CheckedImageView_normal_src, 0);
                checkedSrc = mTypedArray.getResourceId(R.styleable.CheckedImageView_checked_src, 0);
                isChecked = mTypedArray.getBoolean(R.styleable.CheckedImageView_android_checked, false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mTypedArray != null) {
                    mTypedArray.recycle();
                }
            }
        }
        // Both ids must come from XML. With attrs null, or when reading fails and the exception is
        // only printed, they stay 0 and construction throws, so the context-only constructor
        // always ends here.
        if (normalSrc == 0 || checkedSrc == 0) {
            throw new RuntimeException("normalSrc and checkedSrc must be set");
        }
        // Applies the starting image without notifying, since no listener can be set yet.
        setChecked(isChecked);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are the only path here that passes true for the callback, so the listener
                // hears of user toggles only.
                isChecked = !isChecked;
                setChecked(isChecked, true);
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested under "super_data" so onRestoreInstanceState can unwrap it,
        // with the checked flag stored beside it.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_checked", isChecked);
        bundle.putParcelable("super_data", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restoring updates the image but does not call the listener.
            setChecked(bundle.getBoolean("is_checked"));
            super.onRestoreInstanceState(bundle.getParcelable("super_data"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setChecked(boolean isChecked) {
        setChecked(isChecked, false);
    }

    public void setChecked(boolean isChecked, boolean callBack) {
        this.isChecked = isChecked;
        setImageResource(isChecked ? checkedSrc : normalSrc);
        // A frame animation set as either image is started each time it is applied.
        if (getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) getDrawable()).start();
        }
        if (callBack && onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, this.isChecked);
        }
    }

    /**
     * 该控件是否被选中
     * @return {@code true}:被选中，{@code false}:未被选中
     */
    public boolean isChecked() {
        return isChecked;
    }

    public void setCheckedResource(@DrawableRes int resId) {
        // Only stores the id; the image changes at the next setChecked call that selects the
        // checked state, such as a click.
        this.checkedSrc = resId;
    }

    public interface OnCheckedChangeListener {

        /**
         * 该控件被选中的状态发生改变后触发
         * @param imageView 使用的控件
         * @param newSelect true：选中，false：未选中
         */
        void onCheckedChanged(CheckedImageView imageView, boolean newSelect);
    }
}
