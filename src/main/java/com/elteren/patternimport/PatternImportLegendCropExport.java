/*
 * Encodes a legend crop bitmap as PNG in memory, rejects the result if it exceeds maxBytes, and
 * returns the bytes together with their extension and MIME type.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PatternImportLegendCropExport {

    static final class Encoded {
        @NonNull final byte[] data;
        @NonNull final String fileExtension;
        @NonNull final String mimeType;

        Encoded(@NonNull byte[] data, @NonNull String fileExtension, @NonNull String mimeType) {
            this.data = data;
            this.fileExtension = fileExtension;
            this.mimeType = mimeType;
        }
    }

    private PatternImportLegendCropExport() {
    }

    @NonNull
    static Encoded encode(@NonNull Bitmap bitmap, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the size.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)) {
            throw new IOException("legend crop png compress failed");
        }
        int bytes = buffer.size();
        // The whole image is compressed before the limit is checked. Nothing is downscaled, so an
        // oversized crop throws.
        if (bytes > maxBytes) {
            throw new IOException("legend crop payload too large bytes=" + bytes + " limit=" + maxBytes);
        }
        // The extension has no leading dot, a form that PatternImportLegendCropCache.write
        // accepts.
        return new Encoded(buffer.toByteArray(), "png", "image/png");
    }
}
