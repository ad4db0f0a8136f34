/*
 * Pairs a grid cell's row and column with its ranked CNN predictions.
 */
package com.elteren.patternimport;

import java.util.List;

/** 一个单元格的 CNN 输出。 */
class PatternImportCnnCellResult {
    final int row;
    final int col;
    /** top-K 预测，首项为最可能的类别。 */
    final List<PatternImportCnnPrediction> top;

    PatternImportCnnCellResult(int row, int col, List<PatternImportCnnPrediction> top) {
        this.row = row;
        this.col = col;
        this.top = top;
    }

    /** 返回首个预测；列表为空时返回 null。 */
    PatternImportCnnPrediction top1() {
        return top.isEmpty() ? null : top.get(0);
    }
}
