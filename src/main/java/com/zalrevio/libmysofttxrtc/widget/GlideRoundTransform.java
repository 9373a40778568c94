/*
 * A Glide bitmap transformation that rounds the loaded bitmap's corners through
 * TransformationUtils, drawing on Glide's bitmap pool.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds the corners of the loaded bitmap by the given radius in px.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private final int radius;

    public GlideRoundTransform(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The disk-cache key mixes the class name with the radius as four big-endian bytes, so
        // results for radius 8 and radius 16 are cached apart.
        messageDigest.update(getClass().getName().getBytes());
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }
}
