/*
 * Decodes rectangular regions of one JPEG file, clamping each request to the width and height
 * passed in. decode and close lock the same instance, so close cannot recycle the native decoder
 * while a decode is running. Any decode after close throws.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class PatternImportRegionDecoder implements AutoCloseable {
    private final BitmapRegionDecoder decoder;
    private final int width;
    private final int height;
    private boolean closed;

    PatternImportRegionDecoder(@NonNull File jpegFile, int width, int height) throws Exception {
        // The input stream is closed as soon as the decoder has been created.
        try (InputStream inputStream = new FileInputStream(jpegFile)) {
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        }
        if (decoder == null) {
            throw new IllegalStateException("region decoder unavailable");
        }
        this.width = width;
        this.height = height;
    }

    Bitmap decode(@NonNull Rect rect, int sampleSize) {
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("decodeRegion called on closed region decoder");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample sizes below 1 are raised to 1, which means full resolution.
            options.inSampleSize = Math.max(1, sampleSize);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            return decoder.decodeRegion(clamp(rect), options);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            // The closed flag makes repeated close calls recycle the decoder only once.
            closed = true;
            decoder.recycle();
        }
    }

    // Keeps the rect inside the image and at least one pixel wide and high.
    private Rect clamp(@NonNull Rect rect) {
        // With width 100, a rect from left 120 to right 130 becomes left 99 to right 100, and a
        // negative left becomes 0.
        int left = Math.max(0, Math.min(width - 1, rect.left));
        int top = Math.max(0, Math.min(height - 1, rect.top));
        int right = Math.max(left + 1, Math.min(width, rect.right));
        int bottom = Math.max(top + 1, Math.min(height, rect.bottom));

        return new Rect(left, top, right, bottom);
    }
}
