/*
 * Collects dp sizes and colours for the refine colour drawer, plus helpers that turn dp into
 * pixels using the display density. RingView draws a selection ring around a content area inset
 * HALO_OUTSET_DP from its own edges. The ring is a RING_WIDTH_DP stroke hugging that area, with a
 * thinner OUTER_SHADOW_WIDTH_DP stroke just outside it.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 微调色号抽屉：选中格样式与布局（48 格 / 10 间距）。
 * <p>光环 outset 4dp、外描边 shadow 1dp + blue-600@0.35、内 ring 3dp、内容框 40×40、按钮布局 48×48。
 */
final class PatternImportRefineCellSelectionStyle {
    static final int CONTENT_SIZE_DP = 40;
    static final int HALO_OUTSET_DP = 4;
    static final int RING_WIDTH_DP = 3;
    /** 外描边宽度。 */
    static final int OUTER_SHADOW_WIDTH_DP = 1;
    static final int LAYOUT_ITEM_SIZE_DP = 48;

    /** 内 ring 外缘距按钮背景的目标距离（dp）。 */
    static final float HALO_GAP_TARGET_DP = 2.0f;

    static final int BLUE_600 = Color.rgb(37, 99, 235);
    static final int BLUE_300 = Color.rgb(147, 197, 253);
    static final int BLUE_600_SHADOW = Color.argb(89, 37, 99, 235);
    static final int SLATE_200 = Color.rgb(226, 232, 240);
    static final int SLATE_50 = Color.rgb(248, 250, 252);
    static final int MARQUEE_BLUE_500 = Color.rgb(59, 130, 246);
    static final int MARQUEE_FILL = Color.argb(38, 59, 130, 246);

    /** 按钮外缘间距：10dp。 */
    static int layoutGapPx(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Gives 20 px at density 2; rounding keeps the gap whole at fractional densities, so 1.5
        // gives 15 and 2.625 gives 26.
        return Math.round(10.0f * density);
    }

    /** 色号网格格距：格尺寸 + 与抽屉按钮同档的 10dp 间距。 */
    static int cellPitchPx(Context context) {
        // Distance from one grid cell to the next: the cell size dimension in pixels plus the same
        // 10 dp gap.
        return context.getResources().getDimensionPixelSize(R.dimen.pattern_import_refine_cell_size)
                + layoutGapPx(context);
    }

    private PatternImportRefineCellSelectionStyle() {
    }

    /**
     * Rounds to whole pixels for layout sizes, whereas dpF keeps the fraction for stroke widths
     * and rectangle edges.
     */
    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    static float dpF(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return value * density;
    }

    /** 选中色环 + 1dp 外描边 overlay（outset 4dp）。 */
    static final class RingView extends View {
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float contentCornerRadiusPx;

        RingView(Context context) {
            super(context);
            // Makes sure onDraw runs for this overlay view.
            setWillNotDraw(false);
            ringPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Corner radius of the content box. The ring and outer stroke add their own offsets to it
         * so every curve stays concentric.
         */
        void setContentCornerRadiusPx(float radiusPx) {
            this.contentCornerRadiusPx = radiusPx;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int outset = dp(getContext(), HALO_OUTSET_DP);
            float left = outset;
            float top = outset;
            float right = getWidth() - outset;
            float bottom = getHeight() - outset;
            // A view no larger than twice the outset leaves no content area, so nothing is drawn.
            if (right - left <= 0 || bottom - top <= 0) {
                return;
            }
            float ringW = dpF(getContext(), RING_WIDTH_DP);
            // Strokes are centred on their path, so moving the path outward by half the width puts
            // the ring's inner edge exactly on the content edge.
            float inset = ringW / 2f;
            float shadowW = dpF(getContext(), OUTER_SHADOW_WIDTH_DP);
            float shadowInset = shadowW / 2f;

            // At density 2 on a 96 px view, the content spans 8 to 88, the 6 px ring covers 2 to 8
            // on each side, and the 2 px shadow centred at 1 covers 0 to 2, reaching the view
            // edge.
            RectF shadowRect = new RectF(
                    left - ringW - shadowInset,
                    top - ringW - shadowInset,
                    right + ringW + shadowInset,
                    bottom + ringW + shadowInset
            );
            shadowPaint.setStrokeWidth(shadowW);
            shadowPaint.setColor(BLUE_600_SHADOW);
            canvas.drawRoundRect(shadowRect,
                    contentCornerRadiusPx + ringW + shadowInset,
                    contentCornerRadiusPx + ringW + shadowInset,
                    shadowPaint);

            RectF ringRect = new RectF(
                    left - inset,
                    top - inset,
                    right + inset,
                    bottom + inset
            );
            ringPaint.setStrokeWidth(ringW);
            ringPaint.setColor(BLUE_300);
            canvas.drawRoundRect(ringRect,
                    contentCornerRadiusPx + inset,
                    contentCornerRadiusPx + inset,
                    ringPaint);
        }
    }
}
