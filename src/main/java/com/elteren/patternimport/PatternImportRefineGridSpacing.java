/*
 * Adds a top gap to every grid row except the first, and works out how many fixed-size cells fit
 * across a width, with a floor of 3 columns. The owner must call setSpanCount when the layout's
 * column count changes, or rows are counted wrongly.
 */
package com.elteren.patternimport;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class PatternImportRefineGridSpacing extends RecyclerView.ItemDecoration {
    private final int spacingPx;
    private int spanCount;

    PatternImportRefineGridSpacing(int spacingPx, int spanCount) {
        this.spacingPx = spacingPx;
        this.spanCount = spanCount;
    }

    void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * Counts one gap per cell but none after the last. For example, width 1080, padding 24, cell
     * 100 and gap 8 give (1032 + 8) / 108 = 9 columns.
     */
    static int computeSpanCount(int viewportWidthPx, int horizontalPaddingPx, int cellSizePx, int spacingPx) {
        int inner = viewportWidthPx - horizontalPaddingPx * 2;
        if (inner <= 0) {
            return 3;
        }
        return Math.max(
                3,
                (inner + spacingPx) / (cellSizePx + spacingPx));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The span count must be above zero, since it is the divisor here.
        int row = position / spanCount;
        if (row > 0) {
            outRect.top = spacingPx;
        }
    }
}
