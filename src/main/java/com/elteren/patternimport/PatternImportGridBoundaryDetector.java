/*
 * Finds the bounding rectangle of a pattern grid in a large image and how many columns and rows it
 * holds, in three stages that each return null on failure. locateRoi runs native detection on a
 * small preview and scales the hit to full-resolution coordinates. refineCorners re-detects each
 * corner on patches decoded at full resolution, and measureCells decodes one central patch to
 * measure cell size natively. colsRows then divides the refined selection by that cell size to
 * build the result.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.Locale;

final class PatternImportGridBoundaryDetector {
    /**
     * pixelWidth and pixelHeight are the full image's dimensions and every stage's coordinate
     * space; the preview only seeds the first stage. Out-of-memory errors in any stage are logged
     * and become null, while other unchecked exceptions not caught inside a stage propagate.
     */
    static PatternImportGridBoundaryResult detect(File originalFile, int pixelWidth, int pixelHeight, Bitmap preview) {
        long startedAt = System.currentTimeMillis();
        if (preview == null) {
            PatternImportGridBoundaryLogger.error("roi-decode", "preview bitmap is null");
            return null;
        }
        logDetectStart(originalFile, pixelWidth, pixelHeight, preview);
        try {
            RectF roiPreviewRect = locateRoi(preview, pixelWidth, pixelHeight);
            if (roiPreviewRect == null) {
                return null;
            }
            // Later stages work only from this selection; the preview is not used again.
            RectF selection = refineCorners(originalFile, pixelWidth, pixelHeight, roiPreviewRect);
            if (selection == null) {
                return null;
            }
            PatternImportGridBoundaryOpenCV.CellMeasureResult cellResult = measureCells(originalFile, pixelWidth, pixelHeight, selection);
            if (cellResult == null) {
                return null;
            }
            // Cell size comes from one patch but the counts use the whole selection, so 4000px
            // wide at 25.0px cells gives 160 columns.
            int[] colsRows = PatternImportGridBoundaryConstants.colsRows(selection, cellResult.cellW, cellResult.cellH);
            if (colsRows == null) {
                PatternImportGridBoundaryLogger.error("grid", "cols/rows derivation failed");
                return null;
            }
            long elapsedMs = System.currentTimeMillis() - startedAt;
            PatternImportGridBoundaryLogger.info(String.format(
                    Locale.US,
                    "DONE ms=%d engine=opencv-mobile-split pixelSelection=(%.1f,%.1f,%.1fx%.1f) cols=%d rows=%d cellW=%.2f cellH=%.2f",
                    elapsedMs,
                    selection.left,
                    selection.top,
                    selection.width(),
                    selection.height(),
                    colsRows[0],
                    colsRows[1],
                    cellResult.cellW,
                    cellResult.cellH
            ));
            // Only the selection and counts are returned; cell sizes appear only in the log.
            return new PatternImportGridBoundaryResult(selection, colsRows[0], colsRows[1]);
        } catch (OutOfMemoryError error) {
            PatternImportGridBoundaryLogger.error("memory", "detect OOM at " + pixelWidth + "x" + pixelHeight + ": " + error.getMessage());
            return null;
        }
    }

    private static RectF locateRoi(Bitmap preview, int pixelWidth, int pixelHeight) {
        int previewW = preview.getWidth();
        int previewH = preview.getHeight();
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=roi-locate authorized=low-res-preview input=%dx%d layout=argb",
                previewW,
                previewH
        ));
        int[] argb = PatternImportGridBoundaryBitmap.argbPixels(preview);
        long[] previewPayload = PatternImportGridBoundaryOpenCV.detectARGB(argb, previewW, previewH);
        if (previewPayload == null) {
            PatternImportGridBoundaryLogger.error("roi-locate", "opencv roi detect failed on preview");
            return null;
        }
        logOpenCVPayload(previewPayload, previewW, previewH, "roi");
        // Payload bounds are in preview pixels and must be scaled before any full-resolution stage
        // can use them.
        RectF previewRect = localSelection(previewPayload);
        RectF pixelRect = PatternImportGridBoundaryConstants.scaleSelection(previewRect, previewW, previewH, pixelWidth, pixelHeight);
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=roi-scale previewSelection=(%.1f,%.1f,%.1fx%.1f) pixelSelection=(%.1f,%.1f,%.1fx%.1f)",
                previewRect.left,
                previewRect.top,
                previewRect.width(),
                previewRect.height(),
                pixelRect.left,
                pixelRect.top,
                pixelRect.width(),
                pixelRect.height()
        ));
        return pixelRect;
    }

    /**
     * Adapts detectPatchBorder into the PatchDetector callback, so each corner patch is decoded
     * directly from the image file.
     */
    private static RectF refineCorners(File originalFile, int pixelWidth, int pixelHeight, RectF coarseSelection) {
        return PatternImportGridBoundaryCornerRefine.refineSelection(
                coarseSelection,
                pixelWidth,
                pixelHeight,
                patchRect -> detectPatchBorder(originalFile, pixelWidth, pixelHeight, patchRect)
        );
    }

    /**
     * Returns bounds relative to the patch, which the corner merger offsets by the patch origin.
     * Any decode or native failure, including a thrown exception, becomes null, so only this
     * corner is dropped.
     */
    private static RectF detectPatchBorder(File originalFile, int pixelWidth, int pixelHeight, RectF patchRect) {
        // The casts truncate fractional coordinates toward zero, so a patch edge at 3000.7 starts
        // at 3000.
        Rect targetRegion = new Rect(
                (int) patchRect.left,
                (int) patchRect.top,
                (int) patchRect.right,
                (int) patchRect.bottom
        );
        // A new decoder is opened and closed for each corner by try-with-resources, so no decoder
        // outlives the call.
        try (PatternImportRegionDecoder decoder =
                     new PatternImportRegionDecoder(originalFile, pixelWidth, pixelHeight)) {
            Bitmap patch = decoder.decode(targetRegion, 1);
            if (patch == null) {
                return null;
            }
            // Pixels and dimensions are read before recycling because the bitmap cannot be used
            // afterwards; recycling it first frees its memory while native detection runs.
            int[] argb = PatternImportGridBoundaryBitmap.argbPixels(patch);
            int patchW = patch.getWidth();
            int patchH = patch.getHeight();
            patch.recycle();
            long[] patchPayload = PatternImportGridBoundaryOpenCV.detectARGB(argb, patchW, patchH);
            if (patchPayload == null) {
                return null;
            }
            logOpenCVPayload(patchPayload, patchW, patchH, "corner");
            return localSelection(patchPayload);
        } catch (Exception e) {
            PatternImportGridBoundaryLogger.error("corner-decode", e.getMessage());
            return null;
        }
    }

    /**
     * Measures cell size on a centered patch of at most 4096 pixels per side, not on the whole
     * selection.
     */
    private static PatternImportGridBoundaryOpenCV.CellMeasureResult measureCells(File originalFile, int pixelWidth, int pixelHeight, RectF selection) {
        RectF measureRect = PatternImportGridBoundaryConstants.measurePatchRect(selection, pixelWidth, pixelHeight);
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=cell-measure decode=full-res-local-patch rect=(%.1f,%.1f,%.1fx%.1f)",
                measureRect.left,
                measureRect.top,
                measureRect.width(),
                measureRect.height()
        ));
        Rect targetRegion = new Rect(
                (int) measureRect.left,
                (int) measureRect.top,
                (int) measureRect.right,
                (int) measureRect.bottom
        );
        try (PatternImportRegionDecoder decoder =
                     new PatternImportRegionDecoder(originalFile, pixelWidth, pixelHeight)) {
            return decodeAndMeasurePatch(decoder, targetRegion);
        } catch (Exception e) {
            PatternImportGridBoundaryLogger.error("cell-decode", "full-res patch decode failed: " + e.getMessage());
            return null;
        }
    }

    private static PatternImportGridBoundaryOpenCV.CellMeasureResult decodeAndMeasurePatch(
            PatternImportRegionDecoder decoder,
            Rect targetRegion
    ) {
        // If decoding fails this returns null, and the caller's try-with-resources still closes
        // the decoder.
        Bitmap fullResPatch = decoder.decode(targetRegion, 1);
        if (fullResPatch == null) {
            PatternImportGridBoundaryLogger.error("cell-decode", "full-res patch decode failed");
            return null;
        }
        // The cell measurer takes RGBA bytes, while the preview and corner detectors take ARGB
        // ints.
        byte[] rgba = PatternImportGridBoundaryBitmap.rgbaBytes(fullResPatch);
        fullResPatch.recycle();
        PatternImportGridBoundaryOpenCV.CellMeasureResult cellResult = PatternImportGridBoundaryOpenCV.measureCellsRGBA(
                rgba,
                targetRegion.width(),
                targetRegion.height()
        );
        if (cellResult == null) {
            PatternImportGridBoundaryLogger.error("cell-measure", "opencv cell measure failed on patch");
            return null;
        }
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=cell-measure patch=%dx%d cellW=%.2f cellH=%.2f yLines=%d xLines=%d",
                targetRegion.width(),
                targetRegion.height(),
                cellResult.cellW,
                cellResult.cellH,
                cellResult.yLineCount,
                cellResult.xLineCount
        ));
        return cellResult;
    }

    // The first four payload entries are the detected bounds (left, top, right, bottom).
    private static RectF localSelection(long[] payload) {
        return new RectF(
                payload[0],
                payload[1],
                payload[2],
                payload[3]
        );
    }

    /**
     * Logs the file name, the target size and the preview's longest side before any detection
     * work.
     */
    private static void logDetectStart(File originalFile, int pixelWidth, int pixelHeight, Bitmap preview) {
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "START path=%s pixelSize=%dx%d roi=low-res-preview+full-res-corner-refine(%.0fpx) cell=full-res-local engine=opencv-mobile-split",
                originalFile.getName(),
                pixelWidth,
                pixelHeight,
                (float) Math.max(preview.getWidth(), preview.getHeight())
        ));
    }

    /**
     * Going by its log labels, the payload's entry 6 is the edge-pixel count, also shown as a
     * percentage of width times height. Entries 8 and 9 are the y and x line counts, and entries
     * 10 and 11 are cell sizes in thousandths of a pixel, so 25340 prints as 25.34.
     */
    private static void logOpenCVPayload(long[] payload, int width, int height, String stage) {
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=%s-canny edgePixels=%d (%.2f%%)",
                stage,
                (int) payload[6],
                (double) ((int) payload[6]) * 100.0 / (width * height)
        ));
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=%s-grid cellW=%.2f cellH=%.2f yLines=%d xLines=%d",
                stage,
                (double) payload[10] / 1000.0,
                (double) payload[11] / 1000.0,
                (int) payload[8],
                (int) payload[9]
        ));
    }
}
