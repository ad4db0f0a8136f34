/*
 * Proposes a default legend crop rectangle in image pixels. The matched pattern grid is scaled
 * from grid units to image pixels. The strip between its bottom edge and the image bottom is then
 * shrunk to 95% of its width and height around its center. If the grid rect, the strip or the
 * shrunk strip comes out too small, a fixed region in the lower part of the image is returned
 * instead.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import androidx.annotation.NonNull;

final class PatternImportLegendCropDefaultSelection {

    private static final float STRIP_FRACTION = 0.95f;

    private PatternImportLegendCropDefaultSelection() {
    }

    @NonNull
    static RectF rect(
        @NonNull RectF matchedGridRect,
        float imageWidth,
        float imageHeight,
        float patternGridWidth,
        float patternGridHeight
    ) {
        RectF imageBounds = new RectF(0f, 0f, imageWidth, imageHeight);
        // When the grid size is not positive, matchedGridRect is used as if it were already in
        // image pixels.
        RectF matchedRect = scaleGrid(
            matchedGridRect,
            patternGridWidth,
            patternGridHeight,
            imageWidth,
            imageHeight
        );
        // Clipped to the image before the size check.
        matchedRect = intersect(matchedRect, imageBounds);
        if (matchedRect.width() <= 1f || matchedRect.height() <= 1f) {
            return fallback(imageBounds);
        }

        // The legend is assumed to sit in the strip below the matched grid.
        float top = matchedRect.bottom;
        // Keeps the strip from inverting; when the grid reaches the image bottom, the strip has
        // zero height and falls back.
        float bottom = Math.max(top, imageBounds.bottom);
        RectF belowGrid = new RectF(imageBounds.left, top, imageBounds.right, bottom);
        if (belowGrid.width() <= 4f || belowGrid.height() <= 4f) {
            return fallback(imageBounds);
        }

        // For example, a 100x100 grid matched at (10,10,90,70) in a 1000x1400 image scales to
        // (100,140,900,980). The strip below is (0,980,1000,1400), and the 95% shrink pads 25 and
        // 10.5, giving (25,990.5,975,1389.5).
        RectF stripped = shrinkStrip(belowGrid, STRIP_FRACTION);
        stripped = intersect(stripped, imageBounds);
        if (stripped.width() <= 8f || stripped.height() <= 8f) {
            return fallback(imageBounds);
        }
        return stripped;
    }

    @NonNull
    private static RectF scaleGrid(
        @NonNull RectF matchedGridRect,
        float patternGridWidth,
        float patternGridHeight,
        float imageWidth,
        float imageHeight
    ) {
        // Non-positive grid dimensions skip scaling instead of dividing by them.
        if (patternGridWidth <= 0f || patternGridHeight <= 0f) {
            return new RectF(matchedGridRect);
        }
        float scaleX = imageWidth / patternGridWidth;
        float scaleY = imageHeight / patternGridHeight;
        return new RectF(
            matchedGridRect.left * scaleX,
            matchedGridRect.top * scaleY,
            matchedGridRect.right * scaleX,
            matchedGridRect.bottom * scaleY
        );
    }

    @NonNull
    private static RectF shrinkStrip(@NonNull RectF raw, float fraction) {
        if (raw.width() <= 0f || raw.height() <= 0f) {
            return new RectF(raw);
        }
        float padX = raw.width() * (1f - fraction) / 2f;
        float padY = raw.height() * (1f - fraction) / 2f;
        return new RectF(
            raw.left + padX,
            raw.top + padY,
            raw.right - padX,
            raw.bottom - padY
        );
    }

    @NonNull
    private static RectF fallback(@NonNull RectF imageBounds) {
        // Uses fixed fractions of the image: x from 8% to 92% and y from 70% to 96%. For example,
        // a 1000x1400 image gives (80,980,920,1344).
        RectF fallback = new RectF(
            imageBounds.width() * 0.08f,
            imageBounds.height() * 0.70f,
            imageBounds.width() * 0.92f,
            imageBounds.height() * 0.96f
        );
        return intersect(fallback, imageBounds);
    }

    @NonNull
    private static RectF intersect(@NonNull RectF rect, @NonNull RectF bounds) {
        // Copies first so the argument is not modified; when there is no overlap, RectF.intersect
        // leaves the copy as it was.
        RectF out = new RectF(rect);
        out.intersect(bounds);
        return out;
    }
}
