/*
 * A single-line text view that scrolls its text in a marquee without end and sizes itself to the
 * width of its first few characters.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 把TextView焦点永远设置为获取的，同时实现跑马灯效果
 */
public class MarqueeTextView extends TextView {
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setSingleLine(true);
        // A limit of -1 repeats the scroll without end.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // The marquee runs only on a focused or selected view, so reporting focus in every case
        // keeps it scrolling without real focus.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (TextUtils.isEmpty(getText())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Width fits at most the first 5 characters, the rest scrolls
            String maxText = getText().subSequence(0, Math.min(5, getText().length())).toString();
            int width = (int) getPaint().measureText(maxText);
            getPaint().getFontMetrics(fontMetrics);
            // Padding and the measure specs are not applied: e.g. "Hello World" is measured as
            // "Hello", and the height is the font's top-to-bottom span.
            setMeasuredDimension(width, (int) (fontMetrics.bottom - fontMetrics.top));
        }
    }
}
