/*
 * Draws a row of same-size red dots and marks one as current by drawing it opaque over translucent
 * copies. The view measures itself only from the dot count, size and spacing in raw pixels. For
 * that reason setDotCount requests a new layout, while setCurrentDot only requests a redraw.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DotIndicatorView extends LinearLayout {
    private Paint dotPaint;
    private int dotCount;
    private int currentDot;
    private int dotSize;
    private int dotSpacing;
    private int dotColor;

    public DotIndicatorView(Context context) {
        super(context);
        init();
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 初始化点的大小、间隔和颜色
        dotSize = 16;
        dotSpacing = 8;
        dotColor = Color.RED;

        // 初始化画笔
        dotPaint = new Paint();
        dotPaint.setColor(dotColor);
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        // LinearLayout skips onDraw by default
        setWillNotDraw(false);
    }

    public void setDotCount(int count) {
        dotCount = count;
        requestLayout();
    }

    public void setCurrentDot(int index) {
        currentDot = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 计算总的宽度和高度
        int totalWidth = dotCount * dotSize + (dotCount - 1) * dotSpacing;
        int totalHeight = dotSize;

        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 垂直居中的y坐标
        int verticalOffset = getHeight() / 2;

        // 水平居中时第一个点的圆心x坐标
        int startX = getWidth() / 2 - (dotCount * dotSize + (dotCount - 1) * dotSpacing) / 2 + dotSize / 2;

        // 绘制点（半透明）
        dotPaint.setAlpha(0x66);
        for (int i = 0; i < dotCount; i++) {
            canvas.drawCircle(startX + i * (dotSize + dotSpacing), verticalOffset, dotSize / 2, dotPaint);
        }

        // 绘制当前点（不透明）
        dotPaint.setAlpha(0xFF);
        // Drawn last so it covers the translucent dot at the same position.
        canvas.drawCircle(startX + currentDot * (dotSize + dotSpacing), verticalOffset, dotSize / 2, dotPaint);
    }
}
