package com.elteren.patternimport;

import org.json.JSONArray;

/**
 * CNN inference logit offset: {@code logit_k += alpha * (log p_k - log(1/N))}.
 * {@code enabled=false} or {@code alpha=0} is a no-op.
 */
final class PatternImportInferencePrior {
    static volatile boolean enabled = true;
    static volatile float alpha = 1.0f;

    private static volatile float[] priors;

    private PatternImportInferencePrior() {
    }

    /**
     * A null argument leaves that setting unchanged. Bad weights or alpha throw before any setting is
     * changed.
     */
    static void install(Boolean newEnabled, Double newAlpha, JSONArray weights) {
        float[] parsed = weights != null ? parseWeights(weights) : null;
        float checkedAlpha = newAlpha != null ? newAlpha.floatValue() : alpha;
        validate(checkedAlpha);
        if (newEnabled != null) {
            enabled = newEnabled.booleanValue();
        }
        if (newAlpha != null) {
            alpha = checkedAlpha;
        }
        if (parsed != null) {
            priors = parsed;
        }
    }

    /**
     * Weights need not sum to 1. Unnormalized weights add the same log(sum) to every logit, which
     * leaves softmax unchanged.
     */
    private static float[] parseWeights(JSONArray w) {
        int n = w.length();
        if (n < 2) {
            throw new IllegalArgumentException("cnnInferencePriorWeights too short: " + n);
        }
        float[] out = new float[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // A missing or non-numeric entry becomes NaN and is rejected with the non-positive
            // ones.
            double v = w.optDouble(i, Double.NaN);
            if (Double.isNaN(v) || v <= 0) {
                throw new IllegalArgumentException("cnnInferencePriorWeights[" + i + "] must be > 0, got " + v);
            }
            out[i] = (float) v;
            sum += v;
        }
        if (sum <= 0) {
            throw new IllegalArgumentException("cnnInferencePriorWeights sum must be > 0");
        }
        return out;
    }

    /**
     * Modifies logits in place with the prior offset. No-op when disabled, alpha=0, or weights unset.
     */
    static void applyToLogits(float[] logits) {
        // The volatile array is read once, so a concurrent install cannot swap it partway through
        // the loop.
        float[] p = priors;
        if (!enabled || alpha <= 0f || p == null) {
            return;
        }
        int n = logits.length;
        // A length mismatch throws instead of silently skipping the offset.
        if (p.length != n) {
            throw new IllegalStateException(
                    "cnnInferencePriorWeights length " + p.length + " != numClasses " + n
            );
        }
        // Example with N=4 and p=0.5: the logit gains alpha*(ln 0.5 - ln 0.25) = alpha*0.693.
        float logU = (float) Math.log(1.0 / n);
        for (int i = 0; i < n; i++) {
            float logP = (float) Math.log(p[i]);
            logits[i] += alpha * (logP - logU);
        }
    }

    private static void validate(float alpha) {
        if (alpha < 0f || alpha > 8f) {
            throw new IllegalArgumentException("cnnInferencePriorAlpha must be in [0, 8], got " + alpha);
        }
    }
}
