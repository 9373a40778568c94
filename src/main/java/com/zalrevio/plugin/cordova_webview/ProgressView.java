/*
 * A custom View that paints one rectangle from the left edge, its width proportional to the value
 * given to setProgress. The colour starts as a fixed blue and can be replaced with
 * setProgressColor, and each change redraws the bar.
 */
package com.zalrevio.plugin.cordova_webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar whose filled width shows the page's load progress (0..100).
 */
public class ProgressView extends View {

    private final Paint paint = new Paint();
    private int progress;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar keeps this colour until setProgressColor gives another.
        paint.setColor(Color.parseColor("#2196F3"));
    }

    /** "#RRGGBB" or "#AARRGGBB"; null or empty keeps the current colour. */
    public void setProgressColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
            // bad colour fails here and not while drawing.
            paint.setColor(Color.parseColor(color));
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // The value is not clamped, and onDraw uses it as a percentage exactly as given.
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is scaled as a float, so a view 480 px wide at progress 25 gets a bar from 0
        // to 120 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
