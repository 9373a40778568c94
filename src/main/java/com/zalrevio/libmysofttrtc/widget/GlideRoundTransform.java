/*
 * Rounds the corners of a bitmap that Glide loads, using TransformationUtils.roundedCorners with
 * bitmaps drawn from the BitmapPool. The radius is part of the disk cache key, equals and
 * hashCode. Transforms with different radii therefore cache separately, and transforms with the
 * same radius share cached results.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the corners with the given radius in pixels.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private final int radius;

    public GlideRoundTransform(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored; the source is rounded at its own size.
        return TransformationUtils.roundedCorners(pool, source, radius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getClass().getName().getBytes());
        // The radius goes in as 4 big-endian bytes, so radius 8 and radius 16 give different keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        // Example: radius 8 gives the class name's hash times 31 plus 8, which agrees with equals
        // for equal radii.
        return getClass().getName().hashCode() * 31 + radius;
    }
}
