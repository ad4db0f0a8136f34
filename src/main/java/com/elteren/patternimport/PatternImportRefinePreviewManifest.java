/*
 * Writes, reads and checks a JSON manifest holding five integers that describe a strip preview
 * set. read parses the file and fails if it is missing or lacks any key, because JSONObject.getInt
 * throws in that case. write stamps the current version constant and installs the file through a
 * temporary sibling and a rename. matches compares all five values, including the version, so
 * changing REFINE_PREVIEW_MANIFEST_VERSION makes every older manifest stop matching.
 */
package com.elteren.patternimport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Manifest describing strip-based Refine selection preview files on disk.
 */
final class PatternImportRefinePreviewManifest {
    final int version;
    final int cols;
    final int rows;
    final int stripRows;
    final int targetSize;

    PatternImportRefinePreviewManifest(int version, int cols, int rows, int stripRows, int targetSize) {
        this.version = version;
        this.cols = cols;
        this.rows = rows;
        this.stripRows = stripRows;
        this.targetSize = targetSize;
    }

    /**
     * Throws IllegalStateException when the path is not a regular file, and JSONException when a
     * key is absent or is not an integer.
     */
    static PatternImportRefinePreviewManifest read(File manifestFile) throws Exception {
        if (!manifestFile.isFile()) {
            throw new IllegalStateException("step=refine-preview-manifest missing path=" + manifestFile.getAbsolutePath());
        }
        String json = new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8);
        JSONObject object = new JSONObject(json);
        return new PatternImportRefinePreviewManifest(
                object.getInt("version"),
                object.getInt("cols"),
                object.getInt("rows"),
                object.getInt("stripRows"),
                object.getInt("targetSize")
        );
    }

    static void write(File manifestFile, int cols, int rows, int stripRows, int targetSize) throws Exception {
        JSONObject object = new JSONObject();
        object.put("version", PatternImportDraftConstants.REFINE_PREVIEW_MANIFEST_VERSION);
        object.put("cols", cols);
        object.put("rows", rows);
        object.put("stripRows", stripRows);
        object.put("targetSize", targetSize);
        // getParentFile is null for a bare file name, and then no directory is created.
        File dir = manifestFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create preview directory: " + dir.getAbsolutePath());
        }
        // The full JSON goes to "<name>.tmp" first, so the manifest path never holds a
        // half-written file.
        File temp = new File(manifestFile.getParentFile(), manifestFile.getName() + ".tmp");
        Files.write(temp.toPath(), object.toString().getBytes(StandardCharsets.UTF_8));
        // Any existing manifest is deleted before the rename. A failed delete or rename raises
        // IllegalStateException naming the target path.
        if (manifestFile.exists() && !manifestFile.delete()) {
            throw new IllegalStateException("step=refine-preview-manifest replace failed path=" + manifestFile);
        }
        if (!temp.renameTo(manifestFile)) {
            throw new IllegalStateException("step=refine-preview-manifest rename failed path=" + manifestFile);
        }
    }

    /**
     * Version is compared with the current constant rather than a caller value, so a manifest from
     * another version never matches.
     */
    boolean matches(int expectedCols, int expectedRows, int expectedStripRows, int expectedTargetSize) {
        return version == PatternImportDraftConstants.REFINE_PREVIEW_MANIFEST_VERSION
                && cols == expectedCols
                && rows == expectedRows
                && stripRows == expectedStripRows
                && targetSize == expectedTargetSize;
    }
}
