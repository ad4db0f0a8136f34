/*
 * Decodes one grid row's horizontal band from its preview strip and cuts per-cell thumbnails out
 * of that single bitmap. Strip index, start row, visible row count and selection rectangle come
 * from the strip layout helper, and cell rectangles come from the grid geometry helper. The band
 * is decoded once, at one sample size, through a decoder leased from the strip pool. Each
 * requested cell is then cropped and scaled from it.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PatternImportRefineThumbnailSampler {
    /**
     * Total grid rows, total columns and rows per preview strip; all three feed the strip layout
     * math.
     */
    private final int rows;
    private final int cols;
    private final int stripRows;
    private final PatternImportRefinePreviewStripDecoderPool stripPool;

    /**
     * Takes cols before rows, the reverse of the field order.
     */
    PatternImportRefineThumbnailSampler(
        PatternImportRefinePreviewStripDecoderPool stripPool,
        int cols,
        int rows,
        int stripRows
    ) {
        this.stripPool = stripPool;
        this.cols = cols;
        this.rows = rows;
        this.stripRows = stripRows;
    }

    /**
     * Returns thumbnails keyed by grid cell key. An empty list, or a band or sample cell with no
     * rectangle, yields an empty map without leasing a decoder. Cells whose rectangle or thumbnail
     * comes back null are skipped, so the map can hold fewer entries than missing.
     */
    Map<String, Bitmap> thumbnailsForRow(int row, List<PatternImportRefineCell> missing) throws Exception {
        Map<String, Bitmap> thumbnails = new HashMap<>();
        if (missing.isEmpty()) {
            return thumbnails;
        }
        int stripIndex = PatternImportRefinePreviewStripLayout.stripIndex(row, stripRows);
        int stripStartRow = PatternImportRefinePreviewStripLayout.stripStartRow(stripIndex, stripRows);
        int stripVisibleRows = PatternImportRefinePreviewStripLayout.stripRowCount(stripIndex, rows, stripRows);
        // Rows become strip-relative because the selection and cell rectangles are laid out over
        // this strip's visible rows only.
        int rowInStrip = row - stripStartRow;
        RectF selection = PatternImportRefinePreviewStripLayout.stripSelection(cols, stripIndex, rows, stripRows);
        RectF rowRect = rowBandRect(selection, rowInStrip, cols, stripVisibleRows);
        if (rowRect == null) {
            return thumbnails;
        }
        // The first missing cell sets the sample size for the whole band, so every cell in the row
        // is cropped at the same scale.
        RectF sampleCell = PatternImportGridGeometry.cellRect(selection, missing.get(0).col, rowInStrip, cols, stripVisibleRows);
        if (sampleCell == null) {
            return thumbnails;
        }
        int sampleSize = sampleSize(sampleCell);
        // The lease is closed when the block exits, either normally or through the exception
        // below.
        try (PatternImportRefinePreviewStripDecoderLease stripDecoder = stripPool.acquire(row)) {
            Bitmap rowBitmap = stripDecoder.decoder().decode(PatternImportJpegCropMath.decodeRect(rowRect), sampleSize);
            // A failed band decode fails the whole row instead of returning partial results.
            if (rowBitmap == null) {
                throw new IllegalStateException(
                    "step=refine-thumbnail strip band decode failed row=" + row + " stripIndex=" + stripIndex + " band=" + rowRect
                );
            }
            for (PatternImportRefineCell cell : missing) {
                int displayRowInStrip = cell.row - stripStartRow;
                RectF displayCell = PatternImportGridGeometry.cellRect(selection, cell.col, displayRowInStrip, cols, stripVisibleRows);
                if (displayCell == null) {
                    continue;
                }
                // The cell rect is in the same coordinates as rowRect, while the band bitmap is
                // scaled down by sampleSize, so both are passed along with the cell.
                Bitmap thumbnail = PatternImportJpegCropMath.thumbnailBitmap(rowBitmap, displayCell, rowRect, sampleSize,
                        PatternImportRefineThumbnailConstants.TARGET_SIZE);
                if (thumbnail == null) {
                    continue;
                }
                thumbnails.put(PatternImportRefineGridStore.cellKey(cell.row, cell.col), thumbnail);
            }
            // Recycled only after every thumbnail has been cut from it.
            rowBitmap.recycle();
        }
        return thumbnails;
    }

    // Full-width band covering a single grid row of the strip.
    private RectF rowBandRect(RectF selection, int rowIndex, int cols, int stripVisibleRows) {
        // Column 0's cell supplies the row's top and bottom edges; if it has no rectangle the row
        // has none either.
        RectF topCell = PatternImportGridGeometry.cellRect(selection, 0, rowIndex, cols, stripVisibleRows);
        if (topCell == null) {
            return null;
        }
        return new RectF(selection.left, topCell.top, selection.right, topCell.bottom);
    }

    // Picks a power-of-two sample size relative to a 40px thumbnail.
    private int sampleSize(RectF sampleCell) {
        // Compares the cell's longer side with the target size. A cell 5 times the target gets 4,
        // one 9 times the target gets 8, and one under 2 times gets 1, so the decoded longer side
        // never falls below the target.
        float squarePixels = Math.max(sampleCell.width(), sampleCell.height());
        if (squarePixels / PatternImportRefineThumbnailConstants.TARGET_SIZE >= 8f) {
            return 8;
        }
        if (squarePixels / PatternImportRefineThumbnailConstants.TARGET_SIZE >= 4f) {
            return 4;
        }
        if (squarePixels / PatternImportRefineThumbnailConstants.TARGET_SIZE >= 2f) {
            return 2;
        }
        return 1;
    }
}
