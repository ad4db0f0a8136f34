/*
 * Carries the detected selection in full-resolution pixel coordinates together with the derived
 * column and row counts.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

final class PatternImportGridBoundaryResult {
    final RectF selection;
    final int cols;
    final int rows;

    PatternImportGridBoundaryResult(RectF selection, int cols, int rows) {
        this.selection = selection;
        this.cols = cols;
        this.rows = rows;
    }
}
