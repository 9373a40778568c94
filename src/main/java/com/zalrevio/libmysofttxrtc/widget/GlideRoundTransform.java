package com.zalrevio.libmysofttxrtc.widget;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Rounds the corners of the loaded bitmap by the given radius in px.
 */
public class GlideRoundTransform extends RoundedCorners {

    public GlideRoundTransform(int radius) {
        super(radius);
    }
}
