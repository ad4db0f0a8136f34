/*
 * Caps how tall the layout measures while clamping is on, by rewriting the height measure spec
 * before the normal FrameLayout measure runs.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 对子内容高度施加可开关的最大值限制的 FrameLayout。
 */
final class PatternImportClampedHeightLayout extends FrameLayout {
    /**
     * Integer.MAX_VALUE means no cap.
     */
    private int maxHeightPx = Integer.MAX_VALUE;
    private boolean clampEnabled = true;

    PatternImportClampedHeightLayout(Context context) {
        super(context);
    }

    /**
     * Negative values become 0. No layout is requested, unlike setClampEnabled, so the new cap
     * applies at the next measure pass.
     */
    void setMaxHeightPx(int maxHeightPx) {
        this.maxHeightPx = Math.max(0, maxHeightPx);
    }

    /**
     * 切换最大高度限制。关闭后按父级给出的高度约束正常测量。
     */
    void setClampEnabled(boolean enabled) {
        this.clampEnabled = enabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!clampEnabled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeightPx < Integer.MAX_VALUE) {
            // With no parent limit the cap becomes an AT_MOST bound, so content may be shorter.
            // Otherwise the parent's mode is kept and only the size shrinks, e.g. EXACTLY 900 with
            // a cap of 600 becomes EXACTLY 600.
            if (heightMode == View.MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST);
            } else {
                int clampedHeight = Math.min(heightSize, maxHeightPx);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(clampedHeight, heightMode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
