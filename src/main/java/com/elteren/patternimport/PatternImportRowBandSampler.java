/*
 * Fills a flat byte buffer with CNN inputs for a run of grid cells in row-major order. sampleRange
 * splits the cell range into pieces that lie within one row each. sampleRow decodes a single
 * horizontal band covering that row at full resolution, and writeCellFromBand crops each cell out
 * of that band, preprocesses it and appends its bytes. When geometry yields no band or no cell,
 * the write offset still moves on by BYTES_PER_CELL per cell, so later cells stay at their slot
 * positions.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/** 按 cellRect→band 采样整行分块 CNN 图。 */
class PatternImportRowBandSampler {

    private final PatternImportRegionDecoder regionDecoder;

    PatternImportRowBandSampler(PatternImportRegionDecoder regionDecoder) {
        this.regionDecoder = regionDecoder;
    }

    /**
     * from and to are row-major cell indices, to exclusive; returns the offset after the last cell
     * written. With cols 5, from 3 and to 12, it samples row 0 columns 3..4, row 1 columns 0..4
     * and row 2 columns 0..1.
     */
    int sampleRange(
            RectF rect,
            int cols,
            int rows,
            int from,
            int to,
            int inputSize,
            byte[] out,
            int pos) {
        int bi = from;
        while (bi < to) {
            int r = bi / cols;
            int rowC0 = r * cols;
            // The row piece ends at the row's end or at to, whichever comes first.
            int rowC1 = Math.min(to, rowC0 + cols);
            pos = sampleRow(rect, r, cols, rows, bi - rowC0, rowC1 - rowC0, inputSize, out, pos);
            bi = rowC1;
        }
        return pos;
    }

    private int sampleRow(
            RectF rect,
            int row,
            int cols,
            int rows,
            int col0,
            int col1,
            int inputSize,
            byte[] out,
            int pos) {
        int n = col1 - col0;
        RectF band = rowBandRect(rect, row, cols, rows);
        if (band == null) {
            // With no band, the whole piece is skipped: out is left as it was and pos moves past n
            // cell slots.
            return pos + n * PatternImportCnnConstants.BYTES_PER_CELL;
        }
        // 整行 band 以 1:1 解码，失败时不降采样重试。
        Rect decodeRect = PatternImportJpegCropMath.decodeRect(band);
        Bitmap block = regionDecoder.decode(decodeRect, 1);
        if (block == null) {
            throw new IllegalStateException(
                    "CNN row-band decode failed sampleSize=1 band=" + band
                            + " (no subsample retry)");
        }
        for (int c = col0; c < col1; c++) {
            // The sample size passed here must match the 1 used for the decode, or crops would map
            // to the wrong pixels.
            pos = writeCellFromBand(block, band, 1, rect, c, row, cols, rows, inputSize, out, pos);
        }
        // The band bitmap is released once every cell of the piece has been cropped from it.
        block.recycle();
        return pos;
    }

    private int writeCellFromBand(
            Bitmap block,
            RectF band,
            int sampleSize,
            RectF rect,
            int col,
            int row,
            int cols,
            int rows,
            int inputSize,
            byte[] out,
            int pos) {
        RectF cellRect = PatternImportGridGeometry.cellRect(rect, col, row, cols, rows);
        if (cellRect == null) {
            // A cell without geometry keeps its slot position but gets no bytes written.
            return pos + PatternImportCnnConstants.BYTES_PER_CELL;
        }
        Rect srcRect = PatternImportJpegCropMath.cropInDecodedBand(
                cellRect, band, sampleSize, block.getWidth(), block.getHeight());
        if (srcRect == null) {
            throw new IllegalStateException("cropInDecodedBand out of band bounds cell=" + cellRect
                    + " band=" + band + " sample=" + sampleSize
                    + " bandPx=" + block.getWidth() + "x" + block.getHeight());
        }
        Bitmap cell = Bitmap.createBitmap(block, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());
        byte[] rgba = PatternImportCnnPreprocess.rgbaBytes(cell, inputSize);
        cell.recycle();
        System.arraycopy(rgba, 0, out, pos, rgba.length);
        // Advances by the length of the preprocessed output, not by BYTES_PER_CELL as the skip
        // paths do.
        return pos + rgba.length;
    }

    private RectF rowBandRect(RectF rect, int row, int cols, int rows) {
        RectF c0 = PatternImportGridGeometry.cellRect(rect, 0, row, cols, rows);
        if (c0 == null) {
            return null;
        }
        // The band spans the full selection width and takes its top and bottom from column 0's
        // cell in that row.
        return new RectF(rect.left, c0.top, rect.right, c0.bottom);
    }

}
