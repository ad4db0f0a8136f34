/*
 * Logs timing lines for one refine-present sequence, kept in static fields shared by the whole
 * process. begin records the start time and context, then logs phase "begin". Each mark made while
 * active logs the time since begin and the time since the previous mark. finish logs one last
 * phase and stops tracking, while cancel stops without logging. Only one sequence is tracked at a
 * time, so a second begin overwrites the first.
 */
package com.elteren.patternimport;

import android.util.Log;

/**
 * Ephemeral Refine-present timing until {@code finish} or {@code cancel}.
 */
final class PatternImportRefinePresentTiming {
    private static long t0Nanos;
    private static long lastNanos;
    private static boolean active;
    private static String projectId = "";
    private static String source = "";
    private static int cols;
    private static int rows;

    private PatternImportRefinePresentTiming() {
    }

    static void begin(String nextProjectId, String nextSource, int nextCols, int nextRows) {
        long now = System.nanoTime();
        t0Nanos = now;
        lastNanos = now;
        projectId = nextProjectId;
        source = nextSource;
        cols = nextCols;
        rows = nextRows;
        active = true;
        mark("begin");
    }

    static void mark(String phase) {
        // Marks made before begin, or after finish or cancel, are dropped silently.
        if (!active) {
            return;
        }
        long now = System.nanoTime();
        Log.i(
                "PatternImport",
                "timing step=refine-present phase=" + phase
                        + " source=" + source
                        + " projectId=" + projectId
                        + " cols=" + cols
                        + " rows=" + rows
                        + " msTotal=" + msSince(t0Nanos, now)
                        + " msStep=" + msSince(lastNanos, now)
        );
        // lastNanos moves only after logging, so msStep always spans from the previous mark to
        // this one.
        lastNanos = now;
    }

    static void finish(String phase) {
        mark(phase);
        active = false;
    }

    static void cancel() {
        active = false;
    }

    static boolean isActive() {
        return active;
    }

    private static long msSince(long fromNanos, long toNanos) {
        // Integer division truncates, so 1_999_999 ns reports as 1 ms.
        return (toNanos - fromNanos) / 1_000_000L;
    }
}
