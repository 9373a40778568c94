/*
 * Computes each tile's offsets from its span index and span size, the current span count and the
 * item count set by the caller.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps around the tiles of the video grid: the gap is a hundredth of the screen width, split
 * between neighbouring columns so every tile gets the same width.
 */
public class VideoItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private final int space;
    private int size;

    public VideoItemDecoration(int spanCount, int screenWidth) {
        this.spanCount = spanCount;
        // At least one pixel, so narrow screens still get a gap.
        this.space = Math.max(1, screenWidth / 100);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * Must track the adapter's item count, or the wrong row gets the bottom gap.
     */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int column = 0;
        int spanSize = 1;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            column = Math.max(0, params.getSpanIndex());
            spanSize = Math.max(1, params.getSpanSize());
        }
        int position = parent.getChildAdapterPosition(view);
        // Example with space 10 and 3 columns: the lefts are 10, 7 and 4 and the rights are 3, 6
        // and 10, so each gap between tiles adds up to 10 and tile widths differ by at most a
        // pixel.
        outRect.left = space - column * space / spanCount;
        outRect.right = (column + spanSize) * space / spanCount;
        outRect.top = space;
        // Only the last row, known from the item count, keeps a gap below it.
        int lastRow = size % spanCount == 0 ? spanCount : size % spanCount;
        // For example, 7 items in 3 columns leave 1 in the last row, so only position 6 gets a
        // bottom gap; a view without an adapter position gets none.
        outRect.bottom = position >= 0 && position >= size - lastRow ? space : 0;
    }
}
