/*
 * A single-line TextView that scrolls its text as a marquee without end. isFocused always returns
 * true, so the marquee runs even though the view never has input focus. Whenever there is text,
 * the view is sized to fit only the first five characters, so longer text scrolls.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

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
        setMarqueeRepeatLimit(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With text, the measure specs and padding are ignored. The width is the painted width of
        // up to five characters, and the height is the font's top-to-bottom extent.
        if (TextUtils.isEmpty(getText())){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            CharSequence text = getText().subSequence(0, Math.min(5,getText().length()));
            int width = (int) getPaint().measureText(text.toString());
            getPaint().getFontMetrics(fontMetrics);
            int height = (int)(fontMetrics.bottom - fontMetrics.top);
            setMeasuredDimension(width,height);
        }
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
