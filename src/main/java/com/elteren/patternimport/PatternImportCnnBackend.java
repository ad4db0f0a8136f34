package com.elteren.patternimport;

import java.util.List;

/**
 * PatternImport 推理的 CNN 后端抽象接口。
 */
interface PatternImportCnnBackend extends AutoCloseable {
    /** 完成初始化（如模型加载）。 */
    void ensureReady() throws Exception;

    /** 加载的 manifest。 */
    PatternImportModelManifest manifest();

    /**
     * 推理一批单元格。
     *
     * <p>默认实现忽略 {@code applyInferencePrior}，委托给三参数形式。</p>
     */
    default List<List<PatternImportCnnPrediction>> classifyBatch(
            byte[] inputBytes, int cellCount, int topK, boolean applyInferencePrior) throws Exception {
        // Implementations that need applyInferencePrior must override this overload.
        return classifyBatch(inputBytes, cellCount, topK);
    }

    /**
     * 推理一批单元格。
     *
     * <p>返回每个单元格一个预测列表。</p>
     */
    List<List<PatternImportCnnPrediction>> classifyBatch(
            byte[] inputBytes, int cellCount, int topK) throws Exception;

    /**
     * 释放底层资源；默认不做任何事。
     */
    default void close() {}
}
