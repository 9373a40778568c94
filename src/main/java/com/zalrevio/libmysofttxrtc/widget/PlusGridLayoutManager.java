/*
 * Adds nothing to GridLayoutManager yet: the one constructor passes the context and span count
 * through, giving a vertical grid.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid whose span count the player changes with the member count.
 */
public class PlusGridLayoutManager extends GridLayoutManager {

    public PlusGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
