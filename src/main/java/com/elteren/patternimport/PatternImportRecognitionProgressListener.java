/*
 * Receives per-batch progress; preparation-step callbacks are optional and ignored by default.
 */
package com.elteren.patternimport;

interface PatternImportRecognitionProgressListener {
    void onProgress(PatternImportRecognitionProgress progress);

    default void onPrepStep(int step) {
    }
}
