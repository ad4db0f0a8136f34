/*
 * Sends diagnostic messages to Android's log under one tag and prefixes errors with the failing
 * step name so they can be filtered.
 */
package com.elteren.patternimport;

import android.util.Log;

final class PatternImportGridBoundaryLogger {
    static final String TAG = "PatternImportGridBoundary";

    private PatternImportGridBoundaryLogger() {}

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String step, String message) {
        Log.e(TAG, "ERROR step=" + step + " " + message);
    }
}
