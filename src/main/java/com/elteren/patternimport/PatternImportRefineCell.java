/*
 * Holds one grid cell's position, its editable colour id, the id it was created with, and its
 * recognition confidence, stage and candidates; all fields are mutable within the package.
 */
package com.elteren.patternimport;

import java.util.List;

/** 微调画布上的单格可编辑色号状态。 */
class PatternImportRefineCell {
    int row;
    int col;
    String colorId;
    String originalColorId;
    /** 识别置信度。 */
    float confidence;
    /** CNN 冲突判定阶段。 */
    int stage;
    /** CNN 候选列表。 */
    List<PatternImportCnnPrediction> top;

    PatternImportRefineCell(int row, int col, String colorId, String originalColorId,
                            float confidence, int stage, List<PatternImportCnnPrediction> top) {
        this.row = row;
        this.col = col;
        this.colorId = colorId;
        this.originalColorId = originalColorId;
        this.confidence = confidence;
        this.stage = stage;
        this.top = top;
    }
}
