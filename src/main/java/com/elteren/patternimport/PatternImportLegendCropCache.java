/*
 * Stores legend crop images as randomly named files directly in the app cache directory and lets
 * callers find or delete them by file name. write returns only the name, which fileFor and remove
 * turn back into a File under the same directory.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class PatternImportLegendCropCache {

    private static final String TAG = "PatternImportLegendCrop";

    private PatternImportLegendCropCache() {
    }

    @NonNull
    static String write(@NonNull Context context, @NonNull byte[] data, @NonNull String fileExtension) throws IOException {
        // Accepts the extension with or without a leading dot, so ".png" and "png" both give a
        // name ending in ".png".
        String extension = fileExtension.startsWith(".") ? fileExtension.substring(1) : fileExtension;
        String fileName = "legend-" + UUID.randomUUID() + "." + extension;
        File file = fileFor(context, fileName);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        }
        // The name, not the path, is returned; pass it to fileFor or remove.
        return fileName;
    }

    @NonNull
    static File fileFor(@NonNull Context context, @NonNull String cropImageFileName) {
        return new File(cacheDirectory(context), cropImageFileName);
    }

    static void remove(@NonNull Context context, @NonNull String cropImageFileName) {
        File file = fileFor(context, cropImageFileName);
        // A failed delete is logged only if the file still exists, so removing an already-absent
        // file stays silent.
        if (!file.delete() && file.exists()) {
            Log.w(TAG, "remove failed: " + file.getAbsolutePath());
        }
    }

    @NonNull
    private static File cacheDirectory(@NonNull Context context) {
        File directory = context.getCacheDir();
        // Recreates the cache directory if it is missing, and throws if that fails, before any
        // file is opened in it.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Failed to create cache dir: " + directory.getAbsolutePath());
        }
        return directory;
    }
}
