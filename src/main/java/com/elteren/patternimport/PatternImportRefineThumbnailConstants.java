package com.elteren.patternimport;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Thumbnail bitmap size, LRU budget, executor tuning, and viewport prefetch for the refine phase.
 */
final class PatternImportRefineThumbnailConstants {

    static final int TARGET_SIZE = 40;

    static final int PARALLEL_ROW_WORKERS = 2;

    /** Extra rows above and below the viewport to decode. */
    static final int OVERSCAN_ROWS = 4;

    /**
     * The budget is counted in bitmap bytes by the provider's sizeOf.
     */
    static final int CACHE_MAX_BYTES_PHONE = 64 * 1024 * 1024;

    static final int CACHE_MAX_BYTES_TABLET = 256 * 1024 * 1024;

    private PatternImportRefineThumbnailConstants() {
    }

    static int cacheMaxBytes(@NonNull Context context) {
        return isTablet(context) ? CACHE_MAX_BYTES_TABLET : CACHE_MAX_BYTES_PHONE;
    }

    private static boolean isTablet(@NonNull Context context) {
        // Uses smallest width, so the result does not change on rotation. Devices of 600dp and up
        // get the larger cache.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
