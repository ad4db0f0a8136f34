/*
 * Value holder for one grid cell's recognition result: its position, a confidence, a stage number,
 * current and original color ids, and the ranked predictions. Fields are fixed at construction,
 * and PatternImportCellRecordStore writes one record per JSON line.
 */
package com.elteren.patternimport;

import java.util.List;

/**
 * 单个单元格的 CNN 识别记录。JSONL 存储中每个单元格一行。
 */
class PatternImportCellRecord {
    final int row;
    final int col;
    final float confidence;
    final int stage;
    final String currentColorId;
    final String originalColorId;
    final List<PatternImportCnnPrediction> top;

    PatternImportCellRecord(
            int row,
            int col,
            float confidence,
            int stage,
            String currentColorId,
            String originalColorId,
            List<PatternImportCnnPrediction> top) {
        this.row = row;
        this.col = col;
        this.confidence = confidence;
        this.stage = stage;
        this.currentColorId = currentColorId;
        this.originalColorId = originalColorId;
        this.top = top;
    }
}
