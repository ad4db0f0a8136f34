/*
 * Sends tile viewport log lines to Android's log under one tag, prefixing errors with the step
 * that failed.
 */
package com.elteren.patternimport;

import android.util.Log;

final class PatternImportTileViewportLogger {
    static final String TAG = "PatternImportTileViewport";

    private PatternImportTileViewportLogger() {}

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String step, String detail) {
        Log.e(TAG, "ERROR step=" + step + " " + detail);
    }
}
