/*
 * Crops a Glide bitmap to a centered square, paints it as an anti-aliased circle, and can add a
 * blue ring of fixed width. The constructor converts the ring width from dp to pixels once.
 * transform draws with that pixel value. updateDiskCacheKey mixes the same value with the ring
 * flag, so instances that differ in either setting get different cache keys.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CircleBlueLightTransformation extends BitmapTransformation {
    private static final String ID = "com.zalrevio.circlebluelighttransformation";  // 唯一标识

    private static final byte[] ID_BYTES = ID.getBytes();

    private boolean shouldApplyBlueLight;
    /**
     * Ring width in pixels, already converted in the constructor.
     */
    private float strokeWidth;

    public CircleBlueLightTransformation(Context context, boolean shouldApplyBlueLight, float strokeWidthDp) {
        this.shouldApplyBlueLight = shouldApplyBlueLight;
        this.strokeWidth = convertDpToPixel(strokeWidthDp, context);
    }


    /**
     * The output size follows the source's shorter side, not outWidth/outHeight: a 300x200 source
     * gives x=50, y=0 and a 200x200 result.
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 计算内切正方形边长
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // 计算内切正方形左上角坐标
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;
        // 获取内切正方形的Bitmap对象
        Bitmap squared = Bitmap.createBitmap(toTransform, x, y, size, size);
        // Reuses a pooled ARGB_8888 bitmap of the square size when one is available; otherwise a
        // new one is allocated below.
        Bitmap bitmap = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        //设置 BitmapShader ,以便将用 Bitmap 绘制的图形填充上它
        BitmapShader shader = new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The circle fills the square exactly: for size 200 the center is (100, 100) and the
        // radius is 100.
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // 如果需要，绘制蓝光边框
        if (shouldApplyBlueLight) {
            // The ring is drawn after the photo so it sits on top of the circle's outer edge.
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.BLUE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(strokeWidth);
            borderPaint.setAntiAlias(true);
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2, borderPaint);  // 减去边框宽度的一半以确保边框完全显示在图像的边界内
        }
        // 回收中间的 Bitmap（源图本身已是正方形且不可变时，裁剪返回的就是源图，不能回收）
        if (squared != toTransform) {
            squared.recycle();
        }

        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key changes with the ring flag and width, so each ring is cached separately.
        String uniqueKey = ID + shouldApplyBlueLight + strokeWidth;
        // Example: with the ring on and a 6 px width, the digest receives ID followed by
        // "true6.0".
        messageDigest.update(uniqueKey.getBytes());
    }

    private float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the pixel scale, so 2 dp on a 480 dpi screen gives 2 * 3 = 6 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
