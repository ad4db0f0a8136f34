/*
 * Thin wrapper over Android Log that writes under one fixed tag, with error lines prefixed by the
 * failing step.
 */
package com.elteren.patternimport;

import android.util.Log;

/** 格子铺设微调 Tile 日志 */
final class PatternImportGridFittingTileLogger {

    static final String TAG = "PatternImportGridFittingTile";

    private PatternImportGridFittingTileLogger() {}

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String step, String message) {
        Log.e(TAG, "ERROR step=" + step + " " + message);
    }
}
