/*
 * Pure arithmetic that splits grid rows into consecutive strips of stripRows rows, where the last
 * strip may be shorter, and converts rows to pixels at REFINE_PREVIEW_TARGET_SIZE pixels per cell.
 * File names, strip heights and rectangles all derive from the same start and end rows, so the
 * writer and the decoder pool agree on each strip's size.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import java.util.Locale;

/**
 * Layout and geometry helpers for strip-based Refine selection preview on disk.
 */
final class PatternImportRefinePreviewStripLayout {
    private PatternImportRefinePreviewStripLayout() {
    }

    static int clampStripRows(int stripRows) {
        // Bounds come from REFINE_PREVIEW_STRIP_ROWS_MIN and REFINE_PREVIEW_STRIP_ROWS_MAX.
        if (stripRows < PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MIN) {
            return PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MIN;
        }
        if (stripRows > PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MAX) {
            return PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MAX;
        }
        return stripRows;
    }

    static int stripCount(int rows, int stripRows) {
        // Zero or negative inputs give zero strips instead of dividing by zero.
        if (rows <= 0 || stripRows <= 0) {
            return 0;
        }
        // Ceiling division: rows 25 with stripRows 10 gives (25+9)/10 = 3 strips.
        return (rows + stripRows - 1) / stripRows;
    }

    static int stripIndex(int row, int stripRows) {
        // A negative row or a non-positive strip size maps to strip 0 rather than throwing.
        if (row < 0 || stripRows <= 0) {
            return 0;
        }
        return row / stripRows;
    }

    static int stripStartRow(int stripIndex, int stripRows) {
        return stripIndex * stripRows;
    }

    static int stripEndRowInclusive(int stripIndex, int rows, int stripRows) {
        int start = stripStartRow(stripIndex, stripRows);
        // The last strip is cut at the grid end: index 2, rows 25, stripRows 10 gives start 20 and
        // end min(29, 24) = 24.
        return Math.min(start + stripRows - 1, rows - 1);
    }

    static int stripRowCount(int stripIndex, int rows, int stripRows) {
        int start = stripStartRow(stripIndex, stripRows);
        int end = stripEndRowInclusive(stripIndex, rows, stripRows);
        // Continuing that example, 24 - 20 + 1 = 5 rows.
        return end - start + 1;
    }

    static String stripFileName(int stripIndex) {
        // The index is zero-padded to four digits, so index 7 gives "strip_0007.jpg". Locale.US
        // keeps the digits ASCII.
        return String.format(
                Locale.US,
                "%s%04d.jpg",
                "strip_",
                stripIndex
        );
    }

    static int previewWidth(int cols) {
        return cols * PatternImportDraftConstants.REFINE_PREVIEW_TARGET_SIZE;
    }

    static int previewHeight(int rows) {
        return rows * PatternImportDraftConstants.REFINE_PREVIEW_TARGET_SIZE;
    }

    static int stripHeight(int stripIndex, int rows, int stripRows) {
        return stripRowCount(stripIndex, rows, stripRows)
                * PatternImportDraftConstants.REFINE_PREVIEW_TARGET_SIZE;
    }

    static RectF stripSelection(int cols, int stripIndex, int rows, int stripRows) {
        int h = stripHeight(stripIndex, rows, stripRows);
        // The rectangle is in strip-local preview pixels and starts at 0,0.
        return new RectF(0f, 0f, previewWidth(cols), h);
    }

    static RectF sourceStripBand(
            RectF selection,
            int cols,
            int rows,
            int stripStartRow,
            int stripEndRow
    ) {
        // The band spans the selection's full width, from the top of the first row's cell to the
        // bottom of the last row's cell. A null cell rect at either end is reported as an
        // exception.
        RectF start = PatternImportGridGeometry.cellRect(selection, 0, stripStartRow, cols, rows);
        RectF end = PatternImportGridGeometry.cellRect(selection, 0, stripEndRow, cols, rows);
        if (start == null || end == null) {
            throw new IllegalStateException(
                    "step=refine-preview-write strip band failed"
                            + " stripStart=" + stripStartRow
                            + " stripEnd=" + stripEndRow
                            + " cols=" + cols
                            + " rows=" + rows
            );
        }
        return new RectF(selection.left, start.top, selection.right, end.bottom);
    }
}
