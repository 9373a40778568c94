/*
 * Scans every pixel of the bitmap and reports content as soon as one pixel is neither fully
 * transparent nor opaque white.
 */
package com.zalrevio.core.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells whether a snapshot of a view shows anything. White pixels and fully transparent ones,
 * which nothing has drawn, count as blank.
 */
public class WhiteScreenDetector {

    public static boolean isNotWhiteScreen(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Allocates width*height ints at once; a 1080x1920 snapshot needs about 2 million, roughly
        // 8 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            // A translucent white pixel such as 0x80FFFFFF is not Color.WHITE, so it counts as
            // content.
            if (Color.alpha(pixel) != 0 && pixel != Color.WHITE) {
                return true;
            }
        }
        return false;
    }
}
