/*
 * Serializes an imported pattern into a draft project JSON object. The object holds project
 * metadata, the grid, two layers and calibration settings. The layers are an editable, visible
 * pixel layer carrying the CNN grid and a locked, hidden reference layer carrying the image ref.
 * The grid's on-screen rectangle is turned into cell units so that the reference image sits at the
 * correct place relative to the grid origin. When calibration is complete, a calibrationProgress
 * block is added that resumes at the refine step and carries the custom legend and any deferred
 * charges. PatternImportDraftLoader reads these same keys back.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class PatternImportDraftBuilder {
    static JSONObject buildState(
        String projectId,
        String imageRef,
        int cols,
        int rows,
        RectF gridScreenRect,
        int viewWidth,
        int viewHeight,
        List<List<String>> cnnGrid,
        String paletteKey,
        double threshold,
        boolean calibrationCompleted,
        String sourceFileName,
        boolean legendUnlocked,
        List<PatternImportCustomLegendEntry> customLegend,
        PatternImportLegendDeferredCharge deferredAiLegendAnalysis,
        PatternImportXhsDeferredCharge deferredXhsImport
    ) throws Exception {
        // Cells are taken as square, sized by rectangle width over columns (columns clamped to at
        // least 1); the rectangle's height is not used. For example, width 300 with 30 cols gives
        // cellSize 10.
        float cellSize = gridScreenRect.width() / Math.max(cols, 1);
        float offsetX = gridScreenRect.left;
        float offsetY = gridScreenRect.top;
        // The background rectangle is the whole view expressed in cells, relative to the grid's
        // top-left corner. With left 40, top 100, cellSize 10 and a 1080×1920 view, it is x −4, y
        // −10, w 108, h 192.
        float bgX = -offsetX / cellSize;
        float bgY = -offsetY / cellSize;
        float bgW = viewWidth / cellSize;
        float bgH = viewHeight / cellSize;
        // Both layer ids are new on every build, and activeLayerId points at the pixel layer.
        String refLayerId = UUID.randomUUID().toString();
        String pixelLayerId = UUID.randomUUID().toString();
        long updatedAt = System.currentTimeMillis();

        JSONObject projectState = new JSONObject();
        projectState.put("id", projectId);
        projectState.put("name", PatternImportProjectId.defaultName());
        projectState.put("version", "1.0.0");
        projectState.put("lastModified", updatedAt);
        projectState.put("width", cols);
        projectState.put("height", rows);
        projectState.put("paletteKey", paletteKey);
        projectState.put("brand", paletteKey);
        projectState.put("grid", gridToJson(cnnGrid));
        projectState.put("isLocal", true);
        projectState.put("creationSource", "pattern");
        projectState.put("type", "FILE");
        projectState.put("dataVersion", "0.1");
        projectState.put("originalImage", imageRef);
        projectState.put("sourceFileName", sourceFileName != null ? sourceFileName : "imported_pattern.jpg");
        projectState.put("activeLayerId", pixelLayerId);

        JSONObject bgLayer = new JSONObject();
        bgLayer.put("x", bgX);
        bgLayer.put("y", bgY);
        bgLayer.put("w", bgW);
        bgLayer.put("h", bgH);
        projectState.put("bgLayer", bgLayer);

        JSONArray layers = new JSONArray();
        // The pixel layer sits at cell origin 0,0 and spans exactly cols × rows.
        layers.put(layer(
            pixelLayerId,
            "像素层",
            "pixel",
            cnnGrid,
            cols,
            rows,
            0f,
            0f,
            cols,
            rows,
            null
        ));
        // The reference layer uses the background rectangle, and its data holds imageRef. The
        // loader takes the image from the first layer typed "reference".
        layers.put(layer(
            refLayerId,
            sourceFileName != null ? sourceFileName : "底图",
            "reference",
            null,
            cols,
            rows,
            bgX,
            bgY,
            bgW,
            bgH,
            imageRef
        ));
        projectState.put("layers", layers);

        // The offsets and cell size are in screen pixels. The loader rebuilds the grid rectangle
        // as offset plus count times cellSize.
        JSONObject calibration = new JSONObject();
        calibration.put("offsetX", offsetX);
        calibration.put("offsetY", offsetY);
        calibration.put("cellSize", cellSize);
        calibration.put("cols", cols);
        calibration.put("rows", rows);
        projectState.put("calibrationSettings", calibration);

        // Without this block, the loader reports resumeRefine as false.
        if (calibrationCompleted) {
            projectState.put(
                "calibrationProgress",
                progress(
                    offsetX,
                    offsetY,
                    cellSize,
                    cols,
                    rows,
                    threshold,
                    updatedAt,
                    legendUnlocked,
                    customLegend,
                    deferredAiLegendAnalysis,
                    deferredXhsImport
                )
            );
        }
        return projectState;
    }

    /**
     * step "refine" with isFinished false is the exact combination the loader treats as resumable.
     * The crop covers the full grid with inclusive end indices, so 30 cols give colEnd 29.
     */
    private static JSONObject progress(
        float offsetX,
        float offsetY,
        float cellSize,
        int cols,
        int rows,
        double threshold,
        long updatedAt,
        boolean legendUnlocked,
        List<PatternImportCustomLegendEntry> customLegend,
        PatternImportLegendDeferredCharge deferredAiLegendAnalysis,
        PatternImportXhsDeferredCharge deferredXhsImport
    ) throws Exception {
        JSONObject progress = new JSONObject();
        progress.put("step", "refine");
        progress.put("isFinished", false);
        progress.put("refineLayerDraft", true);
        progress.put("refineDraftVersion", PatternImportDraftConstants.REFINE_DRAFT_VERSION);
        progress.put("cnnConfidenceThreshold", threshold);
        progress.put("isLegendUnlocked", legendUnlocked);

        JSONObject calibration = new JSONObject();
        calibration.put("offsetX", offsetX);
        calibration.put("offsetY", offsetY);
        calibration.put("cellSize", cellSize);
        progress.put("calibration", calibration);

        JSONObject crop = new JSONObject();
        crop.put("colStart", 0);
        crop.put("rowStart", 0);
        crop.put("colEnd", cols - 1);
        crop.put("rowEnd", rows - 1);
        crop.put("isCustomCrop", false);
        progress.put("crop", crop);
        progress.put("lastUpdated", updatedAt);

        // An empty or null list omits the key entirely, and null entries are skipped.
        if (customLegend != null && !customLegend.isEmpty()) {
            JSONArray customLegendJson = new JSONArray();
            for (PatternImportCustomLegendEntry entry : customLegend) {
                if (entry != null) {
                    customLegendJson.put(entry.toJson());
                }
            }
            progress.put("customLegend", customLegendJson);
        }

        JSONObject deferredCharges = deferredChargesJson(deferredXhsImport, deferredAiLegendAnalysis);
        if (deferredCharges != null) {
            progress.put("deferredCharges", deferredCharges);
        }
        return progress;
    }

    /**
     * Returns null when both charges are absent, so the caller omits the key. Otherwise the object
     * contains only the charges present. On reload, a charge with cost ≤ 0 or with no id is
     * discarded.
     */
    private static JSONObject deferredChargesJson(
        PatternImportXhsDeferredCharge deferredXhsImport,
        PatternImportLegendDeferredCharge deferredAiLegendAnalysis
    ) throws Exception {
        JSONObject deferredCharges = null;
        if (deferredXhsImport != null) {
            deferredCharges = new JSONObject();
            JSONObject xhsImport = new JSONObject();
            xhsImport.put("cost", deferredXhsImport.cost);
            xhsImport.put("importType", deferredXhsImport.importType);
            xhsImport.put("chargeId", deferredXhsImport.chargeId);
            deferredCharges.put("xhsImport", xhsImport);
        }
        if (deferredAiLegendAnalysis != null) {
            if (deferredCharges == null) {
                deferredCharges = new JSONObject();
            }
            JSONObject aiLegendAnalysis = new JSONObject();
            aiLegendAnalysis.put("cost", deferredAiLegendAnalysis.cost);
            aiLegendAnalysis.put("chargeId", deferredAiLegendAnalysis.chargeId);
            deferredCharges.put("aiLegendAnalysis", aiLegendAnalysis);
        }
        return deferredCharges;
    }

    /**
     * Flags follow the type: only "pixel" is visible, only "reference" is locked, a reference
     * layer's grid is JSON null, and data is written only when non-null.
     */
    private static JSONObject layer(
        String id,
        String name,
        String type,
        List<List<String>> grid,
        int cols,
        int rows,
        float x,
        float y,
        float w,
        float h,
        String data
    ) throws Exception {
        JSONObject layer = new JSONObject();
        layer.put("id", id);
        layer.put("name", name);
        if ("reference".equals(type)) {
            layer.put("grid", JSONObject.NULL);
        } else {
            layer.put("grid", gridToJson(grid));
        }
        layer.put("visible", "pixel".equals(type));
        layer.put("locked", "reference".equals(type));
        layer.put("opacity", 1);
        layer.put("type", type);
        layer.put("x", x);
        layer.put("y", y);
        layer.put("w", w);
        layer.put("h", h);
        if (data != null) {
            layer.put("data", data);
        }
        return layer;
    }

    /**
     * Copies row by row, keeping ragged row lengths as they are. The grid itself must not be null.
     */
    private static JSONArray gridToJson(List<List<String>> grid) throws Exception {
        JSONArray rows = new JSONArray();
        for (List<String> row : grid) {
            JSONArray rowJson = new JSONArray();
            for (String cell : row) {
                rowJson.put(cell);
            }
            rows.put(rowJson);
        }
        return rows;
    }

    private static List<List<String>> emptyGrid(int cols, int rows) {
        return new PatternImportRefineGridStore(cols, rows, Collections.emptyList()).gridValues("");
    }
}
