/*
 * Turns a grid position into a bitmap of that one cell. It asks PatternImportGridGeometry for the
 * cell's rectangle, rounds it to whole pixels, and has the region decoder decode that crop at full
 * resolution.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 按网格位置从源图中解码单个单元格的位图。
 *
 * 不做平均池化或其他 CNN 预处理。
 */
class PatternImportCellSampler {
    // 解码时不降采样。
    static final int CNN_SAMPLE_SIZE = 1;

    private final PatternImportRegionDecoder regionDecoder;

    PatternImportCellSampler(PatternImportRegionDecoder regionDecoder) {
        this.regionDecoder = regionDecoder;
    }

    /** 解码与网格单元格边界对齐的裁剪区域；单元格无效时返回 null。
     *  {@code targetInputSize} 只做校验，不影响解码尺寸。 */
    Bitmap sampleCell(
            RectF gridRect,
            int row,
            int col,
            int rows,
            int cols,
            int targetInputSize) {
        RectF cellRect = PatternImportGridGeometry.cellRect(gridRect, row, col, rows, cols);
        if (cellRect == null) {
            return null;
        }
        // Each edge is rounded on its own, so the crop can be a pixel wider than the float cell.
        // For example, left 10.4 and right 20.6 give 10 to 21, which is 11 pixels for a 10.2-pixel
        // cell.
        Rect crop = new Rect(
                Math.round(cellRect.left),
                Math.round(cellRect.top),
                Math.round(cellRect.right),
                Math.round(cellRect.bottom));
        // Checked after the null return, so an invalid cell yields null even when the size is bad.
        if (targetInputSize < 1) {
            throw new IllegalArgumentException("targetInputSize must be >= 1, got " + targetInputSize);
        }
        return regionDecoder.decode(crop, CNN_SAMPLE_SIZE);
    }
}
