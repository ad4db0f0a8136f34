package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Guards legend-crop bitmaps before they are drawn on a {@link android.graphics.Canvas}.
 */
final class PatternImportLegendBitmapGuard {
    private static final String TAG = "PatternImportLegendCrop";

    /** Draw budget for canvas bitmaps (30 MiB). */
    static final long MAX_CROP_BITMAP_BYTES = 30L * 1024L * 1024L;

    private PatternImportLegendBitmapGuard() {
    }

    static boolean exceedsCanvasDrawLimit(int width, int height) {
        // Non-positive dimensions never count as over the limit.
        return width > 0 && height > 0 && bitmapByteSize(width, height) > MAX_CROP_BITMAP_BYTES;
    }

    static long bitmapByteSize(int width, int height) {
        // Assumes 4 bytes per pixel. The long math avoids int overflow for very large sizes.
        return (long) width * (long) height * 4L;
    }

    /**
     * Sample size for legend crop preview decode. Combines the adaptive
     * minimum-pixel heuristic with a canvas draw-limit floor.
     */
    static int uiPreviewSampleSize(int width, int height) {
        // Cell sizes of 2048 make legendPreviewSampleSize aim for an 8192 px long side.
        int adaptive = PatternImportJpegCropMath.legendPreviewSampleSize(
                width, height,
                2048,
                2048
        );
        return Math.max(adaptive, sampleSizeForCanvasLimit(width, height));
    }

    /** Sample size for overlay legend crop files; only the canvas draw limit applies. */
    static int overlayFileSampleSize(int width, int height) {
        return sampleSizeForCanvasLimit(width, height);
    }

    private static int sampleSizeForCanvasLimit(int fullWidth, int fullHeight) {
        int[] ladder = new int[]{1, 2, 4, 8, 16, 32};
        for (int sample : ladder) {
            // sampleDenominator caps at 8, so ladder entries 16 and 32 are measured as 8.
            int denom = PatternImportJpegCropMath.sampleDenominator(sample);
            int sw = Math.max(1, fullWidth / denom);
            int sh = Math.max(1, fullHeight / denom);
            if (!exceedsCanvasDrawLimit(sw, sh)) {
                return sample;
            }
        }
        return 32;
    }

    /**
     * Last-line safety for UI bitmaps.
     * Scales down so {@code width * height * 4} stays within {@link #MAX_CROP_BITMAP_BYTES}.
     */
    static Bitmap ensureCanvasSafe(Bitmap source) {
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        if (!exceedsCanvasDrawLimit(w, h)) {
            return source;
        }
        // Area scales with the square of the side, hence sqrt. Example: 40 MiB gives sqrt(30/40) =
        // 0.866, and 0.98 leaves margin for rounding.
        float shrink = (float) Math.sqrt((double) MAX_CROP_BITMAP_BYTES / (double) bitmapByteSize(w, h));
        int targetW = Math.max(1, Math.round(w * shrink * 0.98f));
        int targetH = Math.max(1, Math.round(h * shrink * 0.98f));
        Log.w(TAG, String.format(
                "authorized=ui-preview-downscale step=canvas-guard in=%dx%d out=%dx%d",
                w, h, targetW, targetH
        ));
        Bitmap scaled = Bitmap.createScaledBitmap(source, targetW, targetH, true);
        // When a new bitmap is returned, the source is recycled, so callers must not use it
        // afterwards.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }
}
