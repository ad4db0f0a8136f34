/*
 * Mutable record of how far cell recognition has got over a cols by rows grid inside a selection
 * rectangle, written and read by PatternImportRecognitionCheckpointIO. create starts a run at zero
 * processed cells with status running, and the selection is held as an origin plus a size.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

class PatternImportRecognitionCheckpoint {
    int version = 1;
    int cols;
    int rows;
    float selX;
    float selY;
    float selW;
    float selH;
    int processedCells;
    int totalCells;
    String status;
    double confidenceThreshold;
    int lastBatchIndex;
    String errorMessage;

    static PatternImportRecognitionCheckpoint create(
            int cols,
            int rows,
            RectF selection,
            double confidenceThreshold,
            int totalCells) {
        PatternImportRecognitionCheckpoint checkpoint = new PatternImportRecognitionCheckpoint();
        checkpoint.cols = cols;
        checkpoint.rows = rows;
        checkpoint.selX = selection.left;
        checkpoint.selY = selection.top;
        checkpoint.selW = selection.width();
        checkpoint.selH = selection.height();
        checkpoint.processedCells = 0;
        checkpoint.totalCells = totalCells;
        checkpoint.status = "running";
        checkpoint.confidenceThreshold = confidenceThreshold;
        checkpoint.lastBatchIndex = 0;
        return checkpoint;
    }

    /**
     * Rebuilds right and bottom from the stored size, so left 10 and width 100 give right 110.
     */
    RectF selection() {
        return new RectF(selX, selY, selX + selW, selY + selH);
    }
}
