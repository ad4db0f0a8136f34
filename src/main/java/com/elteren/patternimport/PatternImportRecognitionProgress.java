/*
 * Snapshot of recognition progress: completed cells out of total plus the status text to show.
 */
package com.elteren.patternimport;

class PatternImportRecognitionProgress {
    final int completed;
    final int total;
    final String statusText;

    PatternImportRecognitionProgress(int completed, int total, String statusText) {
        this.completed = completed;
        this.total = total;
        this.statusText = statusText;
    }
}
