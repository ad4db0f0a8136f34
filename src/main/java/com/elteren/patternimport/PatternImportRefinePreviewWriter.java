/*
 * Builds and checks the on-disk strip preview for a project's draft. ensure returns the existing
 * directory when isValidPreview finds a matching manifest and every strip JPEG at its expected
 * pixel size. Otherwise write rebuilds it: it deletes the older single-file preview, empties the
 * directory, and for each strip decodes that strip's band from the source at a power-of-two sample
 * size. It scales the result to the exact strip size and saves it as JPEG, writing the manifest
 * only after all strips. Every entry point clamps stripRows the same way, so stored and expected
 * values agree.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Writes and validates strip-based Refine selection preview files under draft {@code
 * refine_selection_preview/}. Decoded strips are stored at 40 px per cell.
 */
final class PatternImportRefinePreviewWriter {
    private static final String TAG = "PatternImportRefinePreview";
    /**
     * JPEG quality passed to Bitmap.compress, on its 0–100 scale.
     */
    private static final int JPEG_QUALITY = 92;

    private PatternImportRefinePreviewWriter() {
    }

    static File previewDir(Context context, String projectId) {
        return PatternImportAppData.file(
                context,
                "privalix_projects/drafts/"
                        + projectId
                        + "/refine_selection_preview"
        );
    }

    static File manifestFile(File previewDir) {
        return new File(previewDir, "manifest.json");
    }

    static File stripFile(File previewDir, int stripIndex) {
        return new File(previewDir, PatternImportRefinePreviewStripLayout.stripFileName(stripIndex));
    }

    static int previewWidth(int cols) {
        return PatternImportRefinePreviewStripLayout.previewWidth(cols);
    }

    static int previewHeight(int rows) {
        return PatternImportRefinePreviewStripLayout.previewHeight(rows);
    }

    static RectF previewSelection(int cols, int rows) {
        // Full preview rectangle in preview pixels, sized by the same per-cell size the strips
        // use.
        return new RectF(0f, 0f, previewWidth(cols), previewHeight(rows));
    }

    static File ensure(
            Context context,
            String projectId,
            PatternImportRegionDecoder source,
            RectF selection,
            int cols,
            int rows,
            int stripRows
    ) throws Exception {
        // Clamping before the check makes an out-of-range request compare against the clamped
        // value stored in the manifest.
        int safeStripRows = PatternImportRefinePreviewStripLayout.clampStripRows(stripRows);
        if (isValidPreview(context, projectId, cols, rows, safeStripRows)) {
            return previewDir(context, projectId);
        }
        return write(context, projectId, source, selection, cols, rows, safeStripRows);
    }

    static File write(
            Context context,
            String projectId,
            PatternImportRegionDecoder source,
            RectF selection,
            int cols,
            int rows,
            int stripRows
    ) throws Exception {
        int safeStripRows = PatternImportRefinePreviewStripLayout.clampStripRows(stripRows);
        validateGrid(cols, rows);
        File dir = previewDir(context, projectId);
        // Old files are removed before writing, so strips left over from a taller grid cannot
        // remain beside the new set.
        removeLegacyMonolithicPreview(context, projectId);
        clearPreviewDir(dir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("step=refine-preview-write mkdir failed path=" + dir);
        }
        int strips = PatternImportRefinePreviewStripLayout.stripCount(rows, safeStripRows);
        for (int stripIndex = 0; stripIndex < strips; stripIndex++) {
            writeStrip(source, selection, cols, rows, safeStripRows, stripIndex, dir);
        }
        // The manifest is written last. If any strip fails, the exception leaves the cleared
        // directory without a manifest, so the next isValidPreview returns false and ensure
        // rebuilds.
        PatternImportRefinePreviewManifest.write(manifestFile(dir), cols, rows, safeStripRows,
                PatternImportDraftConstants.REFINE_PREVIEW_TARGET_SIZE);
        Log.i(
                TAG,
                "step=refine-preview-write projectId=" + projectId
                        + " cols=" + cols
                        + " rows=" + rows
                        + " stripRows=" + safeStripRows
                        + " strips=" + strips
        );
        return dir;
    }

    /**
     * Any read or parse failure is logged and reported as invalid; this method never throws.
     */
    static boolean isValidPreview(Context context, String projectId, int cols, int rows, int stripRows) {
        int safeStripRows = PatternImportRefinePreviewStripLayout.clampStripRows(stripRows);
        File dir = previewDir(context, projectId);
        File manifest = manifestFile(dir);
        if (!manifest.isFile()) {
            return false;
        }
        try {
            PatternImportRefinePreviewManifest read = PatternImportRefinePreviewManifest.read(manifest);
            if (!read.matches(cols, rows, safeStripRows,
                    PatternImportDraftConstants.REFINE_PREVIEW_TARGET_SIZE)) {
                return false;
            }
            // Every expected strip must exist with exactly the preview width and its own strip
            // height. A file truncated to unreadable bounds fails here.
            int strips = PatternImportRefinePreviewStripLayout.stripCount(rows, safeStripRows);
            for (int stripIndex = 0; stripIndex < strips; stripIndex++) {
                File file = stripFile(dir, stripIndex);
                if (!file.isFile()) {
                    return false;
                }
                int[] dimensions = readImageSize(file);
                if (dimensions == null
                        || dimensions[0] != previewWidth(cols)
                        || dimensions[1] != PatternImportRefinePreviewStripLayout.stripHeight(stripIndex, rows, safeStripRows)) {
                    return false;
                }
            }
            return true;
        } catch (Exception error) {
            Log.w(
                    TAG,
                    "step=refine-preview-validate failed projectId=" + projectId,
                    error
            );
            return false;
        }
    }

    private static void writeStrip(
            PatternImportRegionDecoder source,
            RectF selection,
            int cols,
            int rows,
            int stripRows,
            int stripIndex,
            File dir
    ) throws Exception {
        int stripStart = PatternImportRefinePreviewStripLayout.stripStartRow(stripIndex, stripRows);
        int stripEnd = PatternImportRefinePreviewStripLayout.stripEndRowInclusive(stripIndex, rows, stripRows);
        int stripPx = previewWidth(cols);
        int stripHeight = PatternImportRefinePreviewStripLayout.stripHeight(stripIndex, rows, stripRows);
        RectF band =
                PatternImportRefinePreviewStripLayout.sourceStripBand(
                        selection,
                        cols,
                        rows,
                        stripStart,
                        stripEnd
                );
        // For example, a 4000×1000 band with a 400×100 target: sample 2 still leaves 2000>1600 and
        // 500>400, so sample becomes 4. At 4, 1000 is not over 1600, so decoding uses 4 and the
        // scale below shrinks 1000×250 to 400×100.
        int sampleSize = decodeSampleSize(band.width(), band.height(), stripPx, stripHeight);
        Bitmap decoded = source.decode(PatternImportJpegCropMath.decodeRect(band), sampleSize);
        // A null decode is turned into an exception, so a strip is never silently skipped.
        if (decoded == null) {
            throw new IllegalStateException(
                    "step=refine-preview-write strip decode failed index=" + stripIndex
                            + " band=" + band
                            + " sample=" + sampleSize
            );
        }
        // With filtering on, the scale is smooth. createScaledBitmap can return its input when the
        // size already matches, so the source is recycled only when it is a different object.
        Bitmap resized = Bitmap.createScaledBitmap(decoded, stripPx, stripHeight, true);
        if (decoded != resized) {
            decoded.recycle();
        }
        writeJpeg(stripFile(dir, stripIndex), resized);
        resized.recycle();
        Log.i(
                TAG,
                String.format(
                        Locale.US,
                        "step=refine-preview-strip index=%d rows=%d-%d px=%dx%d sample=%d",
                        stripIndex,
                        stripStart,
                        stripEnd,
                        stripPx,
                        stripHeight,
                        sampleSize
                )
        );
    }

    private static int[] readImageSize(File file) {
        // inJustDecodeBounds reads only the header. decodeFile then returns no pixels and fills
        // outWidth and outHeight, and a non-positive size means the file could not be read.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    private static void validateGrid(int cols, int rows) {
        if (cols <= 0 || rows <= 0) {
            throw new IllegalArgumentException(
                    "step=refine-preview-write invalid grid cols=" + cols + " rows=" + rows
            );
        }
    }

    private static void writeJpeg(File target, Bitmap bitmap) throws Exception {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create preview directory: " + dir.getAbsolutePath());
        }
        // try-with-resources closes the stream even when compress fails and the exception is
        // thrown.
        try (FileOutputStream output = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                throw new IllegalStateException(
                        "step=refine-preview-write JPEG compress failed path=" + target
                );
            }
        }
    }

    private static void removeLegacyMonolithicPreview(Context context, String projectId) {
        File legacy = PatternImportAppData.file(
                context,
                "privalix_projects/drafts/"
                        + projectId
                        + "/refine_selection_preview.jpg"
        );
        if (legacy.isFile() && !legacy.delete()) {
            Log.w(TAG, "step=refine-preview-legacy-delete failed path=" + legacy.getAbsolutePath());
        }
    }

    private static void clearPreviewDir(File dir) {
        if (!dir.exists()) {
            return;
        }
        // listFiles returns null on an I/O error or when the path is not a directory, and then
        // nothing is deleted.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Failed deletions are only logged, so write carries on and overwrites what it can.
            if (!child.delete()) {
                Log.w(TAG, "step=refine-preview-clear failed path=" + child.getAbsolutePath());
            }
        }
    }

    /**
     * Dimensions come from the manifest's grid size, not from the strip files, and reading throws
     * if the manifest is missing or malformed.
     */
    static int[] loadPreviewDimensions(File previewDir) throws Exception {
        PatternImportRefinePreviewManifest m =
                PatternImportRefinePreviewManifest.read(manifestFile(previewDir));
        return new int[]{previewWidth(m.cols), previewHeight(m.rows)};
    }

    private static int decodeSampleSize(float width, float height, int targetWidth, int targetHeight) {
        int sample = 1;
        // The sample doubles only while both the width and the height stay over four times their
        // targets, so the decode never drops below the target size.
        while (width / sample > targetWidth * 4f && height / sample > targetHeight * 4f) {
            sample *= 2;
        }
        return sample;
    }
}
