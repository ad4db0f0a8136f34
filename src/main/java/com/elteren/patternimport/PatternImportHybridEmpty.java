/*
 * Decides whether a grid cell is empty by combining a pixel heuristic with CNN predictions.
 * detectEmpty measures brightness, spread and edge energy over the cell's central area.
 * resolveEffectiveTop1 may swap a confident empty top prediction for the first non-empty one when
 * the pixels disagree, and shouldAssignCellAsEmpty then makes the final call from the heuristic
 * and the chosen prediction.
 */
package com.elteren.patternimport;

import java.util.List;

/**
 * 空格像素启发式与 CNN 的混合裁决。
 */
final class PatternImportHybridEmpty {

    private static final float MIN_BRIGHTNESS = 172f;
    private static final float STDEV_THRESHOLD = 20f;
    private static final float EDGE_THRESHOLD = 0.19f;
    private static final float CENTRAL_RATIO = 0.8f;
    /** 真实颜色类使用混合裁决：CNN 概率低于该值才参与启发式兜底 */
    private static final float CNN_EMPTY_PROB_FLOOR = 0.30f;
    private static final float EMPTY_SCORE_FOR_HYBRID = 0.58f;
    /** empty 类的高置信阈值；启发式已判为空时，CNN 概率低于该值判空 */
    private static final float CNN_EMPTY_OVERRIDE_PROB = 0.90f;

    private PatternImportHybridEmpty() {
    }

    static boolean isLegacyEmptyClassId(String classId) {
        return PatternImportClassLabels.isEmptyClassId(classId);
    }

    static final class Heuristic {
        final float stdev;
        final float edgeScore;
        final float emptyScore;
        final boolean isEmptyByPixel;

        Heuristic(float stdev, float edgeScore, float emptyScore, boolean isEmptyByPixel) {
            this.stdev = stdev;
            this.edgeScore = edgeScore;
            this.emptyScore = emptyScore;
            this.isEmptyByPixel = isEmptyByPixel;
        }
    }

    /**
     * @param rgba size×size 的 RGBA 字节
     */
    static Heuristic detectEmpty(byte[] rgba, int size) {
        // Only the central 80% counts toward the statistics: size 32 gives margin floor(3.2) = 3,
        // so pixels 3 through 28 on each axis. rgba must hold at least size × size × 4 bytes.
        int margin = (int) Math.floor(size * (1f - CENTRAL_RATIO) / 2f);
        int end = size - margin;
        float[] lumAll = new float[size * size];

        float sum = 0f;
        float sumSq = 0f;
        int count = 0;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int idx = y * size + x;
                int i = idx * 4;
                float r = rgba[i] & 0xFF;
                float g = rgba[i + 1] & 0xFF;
                float b = rgba[i + 2] & 0xFF;
                // Luminance with the ITU-R BT.601 weights, stored for the whole cell in lumAll for
                // the Sobel pass.
                float lum = r * 0.299f + g * 0.587f + b * 0.114f;
                lumAll[idx] = lum;

                if (x >= margin && x < end && y >= margin && y < end) {
                    sum += lum;
                    sumSq += lum * lum;
                    count++;
                }
            }
        }

        float mean = count > 0 ? sum / count : 0f;
        // Clamped at zero because float rounding in sumSq/count minus mean squared can come out
        // slightly negative.
        float variance = count > 0 ? Math.max(0f, sumSq / count - mean * mean) : 0f;
        float stdev = (float) Math.sqrt(variance);

        float edgeEnergy = sobelEnergy(lumAll, size, margin, margin, end, end);
        float brightScore = mean >= MIN_BRIGHTNESS ? 1f : Math.max(0f, mean / MIN_BRIGHTNESS);
        // The weights sum to 1, so the score lies in [0, 1]; e.g. stdev 10, edge 0.095 and a mean
        // above 172 give 0.45×0.75 + 0.4×0.75 + 0.15 = 0.7875.
        float emptyScore = 0.45f * Math.max(0f, 1f - stdev / (STDEV_THRESHOLD * 2f))
                + 0.4f * Math.max(0f, 1f - edgeEnergy / (EDGE_THRESHOLD * 2f))
                + 0.15f * brightScore;
        // The strict pixel verdict needs all three at once: low spread, low edge energy and a
        // bright mean.
        boolean isEmptyByPixel = stdev < STDEV_THRESHOLD
                && edgeEnergy < EDGE_THRESHOLD
                && mean >= MIN_BRIGHTNESS;

        return new Heuristic(stdev, edgeEnergy, emptyScore, isEmptyByPixel);
    }

    /**
     * top1 为 empty 且高置信、但像素启发式判为非空时，改用首个非空候选。
     */
    static PatternImportCnnPrediction resolveEffectiveTop1(List<PatternImportCnnPrediction> predictions,
                                                           Heuristic heuristic) {
        if (predictions == null || predictions.isEmpty()) {
            return null;
        }
        PatternImportCnnPrediction top1 = predictions.get(0);
        // Only applies when top1 is an empty class at 0.90 or above and the pixels look non-empty;
        // if every prediction is an empty class, top1 is kept.
        if (isLegacyEmptyClassId(top1.classId)
                && top1.prob >= CNN_EMPTY_OVERRIDE_PROB
                && !heuristic.isEmptyByPixel) {
            for (PatternImportCnnPrediction prediction : predictions) {
                if (!isLegacyEmptyClassId(prediction.classId)) {
                    return prediction;
                }
            }
        }
        return top1;
    }

    static boolean shouldAssignCellAsEmpty(Heuristic heuristic,
                                           PatternImportCnnPrediction top1,
                                           boolean cnnReady) {
        if (top1 == null) {
            return false;
        }
        // An empty-class top1 counts as empty unless it is at least 0.90 confident and the pixels
        // disagree.
        if (isLegacyEmptyClassId(top1.classId)) {
            return !(top1.prob >= CNN_EMPTY_OVERRIDE_PROB) || heuristic.isEmptyByPixel;
        }
        if (!cnnReady) {
            return heuristic.isEmptyByPixel;
        }
        // Here top1.prob is the probability of the top non-empty class, passed on as top1Prob.
        return decideEmpty(heuristic, top1.prob);
    }

    private static boolean decideEmpty(Heuristic heuristic, float top1Prob) {
        // With pixels already empty, a non-empty prediction below 0.90 cannot override; otherwise
        // both a weak prediction below 0.30 and an emptyScore of at least 0.58 are needed.
        if (heuristic.isEmptyByPixel) {
            return top1Prob < CNN_EMPTY_OVERRIDE_PROB;
        }
        return top1Prob < CNN_EMPTY_PROB_FLOOR && heuristic.emptyScore >= EMPTY_SCORE_FOR_HYBRID;
    }

    private static float sobelEnergy(float[] lumAll, int size, int minX, int minY, int maxX, int maxY) {
        float[] kernelX = {-1f, 0f, 1f, -2f, 0f, 2f, -1f, 0f, 1f};
        float[] kernelY = {-1f, -2f, -1f, 0f, 0f, 0f, 1f, 2f, 1f};
        float sum = 0f;
        int count = 0;

        // Starts and stops one pixel inside the region so the 3×3 kernel never reads outside it; a
        // region narrower than 3 pixels gives count 0 and energy 0.
        for (int y = minY + 1; y < maxY - 1; y++) {
            for (int x = minX + 1; x < maxX - 1; x++) {
                float gx = 0f;
                float gy = 0f;
                for (int ky = -1; ky <= 1; ky++) {
                    for (int kx = -1; kx <= 1; kx++) {
                        float lum = lumAll[(y + ky) * size + (x + kx)];
                        int ki = (ky + 1) * 3 + (kx + 1);
                        gx += lum * kernelX[ki];
                        gy += lum * kernelY[ki];
                    }
                }
                sum += (float) Math.sqrt(gx * gx + gy * gy);
                count++;
            }
        }

        if (count == 0) {
            return 0f;
        }
        // Mean gradient magnitude divided by 180 and capped at 1, the scale on which
        // EDGE_THRESHOLD is compared.
        return Math.min(1f, (sum / count) / 180f);
    }
}
