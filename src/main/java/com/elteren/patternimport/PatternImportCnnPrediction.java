package com.elteren.patternimport;

/** 一个 top-K 候选项：类别 id 与其概率。 */
final class PatternImportCnnPrediction {
    final String classId;
    final float prob;

    PatternImportCnnPrediction(String classId, float prob) {
        this.classId = classId;
        this.prob = prob;
    }
}
