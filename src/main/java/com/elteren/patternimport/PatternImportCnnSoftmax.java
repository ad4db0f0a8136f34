/*
 * Turns raw classifier output into probabilities. aggregateLogits reduces output holding several
 * per-sample blocks to one class vector, and topK applies softmax and returns the most probable
 * classes in descending order.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class PatternImportCnnSoftmax {

    /**
     * Subtracting the maximum logit keeps every exponent at or below zero, so large logits cannot
     * overflow. Logits [2, 1, 0] give about 0.665, 0.245 and 0.090.
     */
    static List<Entry> topK(float[] logits, int k) {
        if (logits.length == 0) {
            throw new IllegalStateException("CNN logits empty: cannot compute top-K");
        }
        float maxLogit = Float.NEGATIVE_INFINITY;
        for (float logit : logits) {
            maxLogit = Math.max(maxLogit, logit);
        }
        float[] probs = new float[logits.length];
        float sum = 0f;
        for (int i = 0; i < logits.length; i++) {
            probs[i] = (float) Math.exp(logits[i] - maxLogit);
            sum += probs[i];
        }
        if (sum > 0f) {
            for (int i = 0; i < probs.length; i++) {
                probs[i] /= sum;
            }
        }
        Integer[] indices = new Integer[probs.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        // The object sort is stable, so equal probabilities keep the lower index first.
        Arrays.sort(indices, Comparator.comparing((Integer idx) -> probs[idx]).reversed());
        // At least one entry is returned even for k of zero or less, and a k beyond the class
        // count is clamped.
        int resultSize = Math.max(1, Math.min(k, probs.length));
        List<Entry> out = new ArrayList<>(resultSize);
        for (int i = 0; i < resultSize; i++) {
            int idx = indices[i];
            out.add(new Entry(idx, probs[idx]));
        }
        return out;
    }

    static float[] aggregateLogits(float[] rawOutput, int expectedClassCount) {
        // A matching length returns the same array, not a copy.
        if (rawOutput.length == expectedClassCount) {
            return rawOutput;
        }
        if (rawOutput.length % expectedClassCount != 0) {
            // Otherwise only the first expectedClassCount values are kept, or all of them if there
            // are fewer.
            return Arrays.copyOf(rawOutput, Math.min(expectedClassCount, rawOutput.length));
        }
        // A multiple is treated as consecutive class blocks averaged per class: 6 values for 3
        // classes give mean[c] = (raw[c] + raw[3 + c]) / 2.
        int samples = rawOutput.length / expectedClassCount;
        float[] mean = new float[expectedClassCount];
        for (int sample = 0; sample < samples; sample++) {
            for (int cls = 0; cls < expectedClassCount; cls++) {
                mean[cls] += rawOutput[sample * expectedClassCount + cls];
            }
        }
        for (int cls = 0; cls < expectedClassCount; cls++) {
            mean[cls] /= Math.max(samples, 1);
        }
        return mean;
    }

    /**
     * One top-K result: the class index into the logits and its softmax probability.
     */
    static class Entry {
        final int index;
        final float prob;

        Entry(int index, float prob) {
            this.index = index;
            this.prob = prob;
        }
    }
}
