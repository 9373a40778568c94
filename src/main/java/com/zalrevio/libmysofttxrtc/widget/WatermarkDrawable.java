/*
 * Draws the watermark text tiled over its bounds and tilted 30 degrees, using one paint that is
 * sized and colored from the watermark at construction. setAlpha and setColorFilter change that
 * same paint and request a redraw; a null watermark gives a drawable that draws nothing.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.libmysofttxrtc.bean.AudienceTRTCUserParams;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

// 水印 Drawable
public class WatermarkDrawable extends Drawable {

    private final Context context;
    private final AudienceTRTCUserParams.Watermark watermark;
    /**
     * Set up once in initPaint and used both to measure the text and to draw it.
     */
    private final Paint paint;

    public WatermarkDrawable(Context context, AudienceTRTCUserParams.Watermark watermark) {
        this.context = context;
        this.watermark = watermark;
        paint = new Paint();
        initPaint();
    }

    /**
     * With a null watermark the paint keeps its defaults, and draw does nothing.
     */
    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setDither(true);

        if (watermark != null) {
            // The size is in sp. A value of zero or less falls back to 14 sp.
            if (watermark.getTextSize() > 0) {
                // sp2px turns the size into pixels for the current display, so the text follows
                // the user's font scale.
                paint.setTextSize(QMUIDisplayHelper.sp2px(context, watermark.getTextSize()));
            } else {
                paint.setTextSize(QMUIDisplayHelper.sp2px(context, 14));
            }
            // A color that cannot be parsed falls back to a fixed color.
            try {
                paint.setColor(Color.parseColor(watermark.getTextColor()));
            } catch (Exception e) {
                paint.setColor(Color.parseColor("#44333333"));
            }
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (watermark == null) {
            return;
        }

        int width = getBounds().width();
        int height = getBounds().height();

        // Tiling from (size - diagonal) to the diagonal covers the bounds after rotation. For
        // example, 300x400 gives 500, so y runs from -100 to 500.
        int diagonalSq = (int) (Math.sqrt(width * width + height * height));
        // The horizontal step is the text width plus 100 dp. An empty text still advances by 100
        // dp, so the loop ends.
        int stepX = (int) paint.measureText(watermark.getText());
        // At 3 px per dp this is 300 px between rows, and 300 px plus the text width between tiles
        // in a row.
        int stepY = QMUIDisplayHelper.dp2px(context, 100);

        canvas.save();
        // Text is tilted 30 degrees counter-clockwise about the center. restore() undoes this for
        // the caller.
        canvas.rotate(-30, getBounds().exactCenterX(), getBounds().exactCenterY());

        // For the 300x400 example at 300 px per row, rows fall at y = -100 and 200, and each row's
        // x runs from 300 - 500 = -200 up to 500.
        for (int y = height - diagonalSq; y < diagonalSq; y += stepY) {
            for (int x = width - diagonalSq ; x < diagonalSq; x += (stepX + stepY)) {
                canvas.drawText(watermark.getText(), x, y, paint);
            }
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha of the color chosen in initPaint.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since only the text is painted and what lies beneath shows through.
        return PixelFormat.TRANSLUCENT;
    }
}
