/*
 * Splits a selection rectangle into an evenly spaced cols by rows grid and returns cell bounds
 * rounded to whole pixels.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

/** 网格裁剪线与单元格几何，不依赖 Android View，便于单元测试 */
class PatternImportGridGeometry {

    /**
     * Multiplies before dividing, so line colNum lies at colNum/cols of the width; colNum equal to
     * cols is the right edge.
     */
    static float lineX(RectF selection, int colNum, int cols) {
        return selection.left + selection.width() * colNum / cols;
    }

    static float lineY(RectF selection, int rowNum, int rows) {
        return selection.top + selection.height() * rowNum / rows;
    }

    static RectF cellRect(RectF selection, int col, int row, int cols, int rows) {
        // Null for out-of-range indices or non-positive counts.
        if (cols <= 0 || rows <= 0 || col < 0 || row < 0 || col >= cols || row >= rows) {
            return null;
        }
        // 上一格与下一格共用同一条分界线端点，避免圆整前后出现 0～1px 间隙
        float sharedLeft = lineX(selection, col, cols);
        float sharedTop = lineY(selection, row, rows);
        float sharedRight = lineX(selection, col + 1, cols);
        float sharedBottom = lineY(selection, row + 1, rows);
        return new RectF(
                Math.round(sharedLeft),
                Math.round(sharedTop),
                Math.round(sharedRight),
                Math.round(sharedBottom)
        );
    }
}
