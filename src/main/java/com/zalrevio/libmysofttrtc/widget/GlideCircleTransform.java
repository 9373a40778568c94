/*
 * A Glide bitmap transformation that paints the source into a circle on a same-size ARGB_8888
 * bitmap, reusing one from Glide's pool when one is available.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class GlideCircleTransform extends BitmapTransformation {

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // The requested output size is ignored, and the result has the source's size.
        return circleCrop(pool, source);
    }

    private static Bitmap circleCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The circle is centred at (r, r), with r half the shorter side, e.g. a 200x100 source
        // gives a circle of radius 50 at (50, 50) showing its left part.
        float r = Math.min(source.getWidth(), source.getHeight()) / 2f;
        Canvas canvas = new Canvas(result);
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is the class name only, so every instance shares one disk-cache key.
        messageDigest.update(getClass().getName().getBytes());
    }
}
