package com.elteren.patternimport;

/**
 * CNN 推理使用的常量。
 */
class PatternImportCnnConstants {
    /** 模型输入空间尺寸。 */
    static final int TARGET = 80;

    /** 每个单元格保留的 top-K 候选项。 */
    static final int TOP_K = 3;

    /** 每次 CNN 调用的单元格数。 */
    static final int BATCH_SIZE = 16;

    static final int BYTES_PER_CELL = 25600;

    /** 将 top-1 CNN 预测视为可信的最小置信度。 */
    static final float CONFIDENCE_ACCEPT = 0.55f;
}
