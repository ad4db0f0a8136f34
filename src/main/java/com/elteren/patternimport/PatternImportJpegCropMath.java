package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Crop / sample-size math for OMB cell sampling and legend JPEG thumbnail decode.
 */
final class PatternImportJpegCropMath {
    private PatternImportJpegCropMath() {
    }

    /**
     * Power-of-two sample size so the decoded long side stays at about 4x the larger normalize
     * cell size; 2 when the inputs are not positive.
     */
    static int legendPreviewSampleSize(int imageWidth, int imageHeight, int declaredNormalizeCellPx, int analysisNormalizeCellPx) {
        // Example: a 4000 px long side with 64 px cells gives minDimPx 256 and maxSample
        // floor(15.6) = 15, which maps to 8.
        int normalizeCellPx = Math.max(declaredNormalizeCellPx, analysisNormalizeCellPx);
        float minDimPx = normalizeCellPx * 4f;
        int maxDim = Math.max(imageWidth, imageHeight);
        if (minDimPx <= 0 || maxDim <= 0) {
            return 2;
        }
        // floor rounds down to the previous of 1, 2, 4 or 8, capped at 8, so the decode never drops below
        // minDimPx unless the cap is hit.
        int maxSample = Math.max(1, (int) Math.floor(maxDim / minDimPx));
        return safeFullFramePreviewSampleSize(
                maxSample >= 8 ? 8 : maxSample >= 4 ? 4 : maxSample >= 2 ? 2 : 1,
                maxDim
        );
    }

    /**
     * Raises the sample size so decodes of very large source photos stay bounded.
     */
    static int safeFullFramePreviewSampleSize(int requestedSampleSize, int maxDimension) {
        int sample = Math.max(1, requestedSampleSize);
        // The floors only raise the value. For example, 5000 px with a request of 1 returns 4.
        if (maxDimension > 1536 && sample < 2) sample = 2;
        if (maxDimension > 4096 && sample < 4) sample = 4;
        if (maxDimension > 8192 && sample < 8) sample = 8;
        return sample;
    }

    /** Preferred sample size followed by the 2, 4, 8 fallbacks, without duplicates. */
    static List<Integer> legendPreviewSampleCandidates(int imageWidth, int imageHeight, int declaredNormalizeCellPx, int analysisNormalizeCellPx) {
        int preferred = legendPreviewSampleSize(imageWidth, imageHeight, declaredNormalizeCellPx, analysisNormalizeCellPx);
        // Order matters: callers try the preferred size first, then fall back to coarser ones.
        int[] ordered = new int[]{preferred, 2, 4, 8};
        List<Integer> out = new ArrayList<>(4);
        for (int value : ordered) {
            if (!out.contains(value)) out.add(value);
        }
        return out;
    }

    /** Scales an image rect by the sample denominator, rounding outward. */
    static Rect ombScaledRect(RectF imageRect, int sampleSize) {
        // Rounding outward keeps the whole cell inside the scaled rect. Example: left 101 at
        // sample 4 floors to 25.
        int denom = sampleDenominator(sampleSize);
        return new Rect(
                (int) Math.floor(imageRect.left / denom),
                (int) Math.floor(imageRect.top / denom),
                (int) Math.ceil(imageRect.right / denom),
                (int) Math.ceil(imageRect.bottom / denom)
        );
    }

    static RectF clampedImageRect(RectF cell) {
        int left = Math.max(0, (int) Math.floor(cell.left));
        int top = Math.max(0, (int) Math.floor(cell.top));
        // Width and height are at least 1, so a degenerate cell still yields a 1 px rect.
        int width = Math.max(1, (int) Math.floor(cell.width()));
        int height = Math.max(1, (int) Math.floor(cell.height()));
        return new RectF(left, top, left + width, top + height);
    }

    static Rect decodeRect(RectF cell) {
        RectF safe = clampedImageRect(cell);
        return new Rect((int) safe.left, (int) safe.top, (int) safe.right, (int) safe.bottom);
    }

    /**
     * Crop OMB cell coordinates from a decoded band. {@code band} is the decode rect in full-image px;
     * output is local to the decoded bitmap. Returns null when the sampled cell does not intersect the band.
     */
    static Rect cropInDecodedBand(RectF cell, RectF band, int sampleSize, int bandWidth, int bandHeight) {
        Rect ombCell = ombScaledRect(cell, sampleSize);
        // The band is clamped the same way decodeRect clamps it, so its scaled origin matches the
        // decoded bitmap's top-left.
        Rect ombBand = ombScaledRect(clampedImageRect(band), sampleSize);
        int left = ombCell.left - ombBand.left;
        int top = ombCell.top - ombBand.top;
        int right = ombCell.right - ombBand.left;
        int bottom = ombCell.bottom - ombBand.top;
        int safeLeft = Math.max(0, left);
        int safeTop = Math.max(0, top);
        int safeRight = Math.min(bandWidth, right);
        int safeBottom = Math.min(bandHeight, bottom);
        if (safeLeft >= safeRight || safeTop >= safeBottom) {
            return null;
        }
        return new Rect(safeLeft, safeTop, safeRight, safeBottom);
    }

    /** Crop one OMB cell from a band bitmap (top-left origin) and draw it to a square of {@code outputCnnSize}. */
    static Bitmap thumbnailBitmap(Bitmap band, RectF cell, RectF bandRect, int bandSampleSize, int outputCnnSize) {
        if (band == null) return null;
        Rect crop = cropInDecodedBand(cell, bandRect, bandSampleSize, band.getWidth(), band.getHeight());
        if (crop == null) {
            Log.e("PatternImport", "thumbnailBitmap crop out of band bounds cell=" + cell + " band=" + bandRect + " sample=" + bandSampleSize + " bandPx=" + band.getWidth() + "x" + band.getHeight());
            return null;
        }
        // createBitmap can return the band itself when the crop covers all of it, hence the
        // identity check before recycle.
        Bitmap nativeCrop = Bitmap.createBitmap(band, crop.left, crop.top, crop.width(), crop.height());
        Bitmap prepared = PatternImportCnnPreprocess.drawToSquare(nativeCrop, outputCnnSize);
        if (nativeCrop != band) nativeCrop.recycle();
        return prepared;
    }

    /**
     * Sizes between powers of two round down, and anything 8 or above counts as 8.
     */
    static int sampleDenominator(int sampleSize) {
        if (sampleSize >= 8) return 8;
        if (sampleSize >= 4) return 4;
        if (sampleSize >= 2) return 2;
        return 1;
    }
}
