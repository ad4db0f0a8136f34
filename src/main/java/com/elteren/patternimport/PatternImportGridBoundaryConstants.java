/*
 * Holds the size limits and rectangle arithmetic that map a selection from preview to
 * full-resolution pixels, keep it inside the image, pick a central patch for cell measurement and
 * turn cell sizes into grid counts.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

final class PatternImportGridBoundaryConstants {
    static final float ROI_LOCATE_MAX_PREVIEW_SIDE = 4096f;
    static final float MEASURE_PATCH_MIN_SIDE = 640f;
    static final float MEASURE_PATCH_MAX_SIDE = 4096f;

    private PatternImportGridBoundaryConstants() {}

    static RectF measurePatchRect(RectF selection, int pixelWidth, int pixelHeight) {
        // This reduces to min(width, 4096): a 300px selection gives 300, 1000 gives 1000 and 5000
        // gives 4096, so the 640 floor never makes a patch wider than the selection.
        float measureW = Math.max(Math.min(selection.width(), MEASURE_PATCH_MAX_SIDE), Math.min(MEASURE_PATCH_MIN_SIDE, selection.width()));
        float measureH = Math.max(Math.min(selection.height(), MEASURE_PATCH_MAX_SIDE), Math.min(MEASURE_PATCH_MIN_SIDE, selection.height()));
        // Centers the patch in the selection, so a 5000-wide selection at left 100 gives 100 +
        // 904/2 = 552.
        float left = selection.left + (selection.width() - measureW) / 2f;
        float top = selection.top + (selection.height() - measureH) / 2f;
        left = Math.max(0f, left);
        top = Math.max(0f, top);
        return new RectF(left, top, Math.min(pixelWidth, left + measureW), Math.min(pixelHeight, top + measureH));
    }

    static RectF scaleSelection(RectF selection, float previewW, float previewH, int pixelWidth, int pixelHeight) {
        // For a 1024x768 preview of a 4096x3072 image both scales are 4, so a preview left of 10
        // maps to 40.
        float scaleX = (float) pixelWidth / previewW;
        float scaleY = (float) pixelHeight / previewH;
        RectF scaled = new RectF(
                selection.left * scaleX,
                selection.top * scaleY,
                selection.right * scaleX,
                selection.bottom * scaleY
        );
        return clampSelection(scaled, pixelWidth, pixelHeight);
    }

    static RectF clampSelection(RectF selection, int pixelWidth, int pixelHeight) {
        float left = Math.max(0f, selection.left);
        float top = Math.max(0f, selection.top);
        float right = Math.min(pixelWidth, selection.right);
        float bottom = Math.min(pixelHeight, selection.bottom);
        return new RectF(left, top, right, bottom);
    }

    static int[] colsRows(RectF selection, double cellW, double cellH) {
        // Returns null instead of dividing by a nonpositive cell size or counting an empty
        // selection.
        if (cellW <= 0 || cellH <= 0 || selection.width() <= 0 || selection.height() <= 0) {
            return null;
        }
        // Rounds to the nearest whole cell with a floor of one, so 1012px at 25px cells gives 40
        // columns.
        int cols = Math.max(1, (int) Math.round(selection.width() / cellW));
        int rows = Math.max(1, (int) Math.round(selection.height() / cellH));
        return new int[]{cols, rows};
    }
}
