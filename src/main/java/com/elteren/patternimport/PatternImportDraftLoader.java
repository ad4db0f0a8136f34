/*
 * Reads a draft project JSON back into a PatternImportLoadedDraft. The draft file is located under
 * the drafts directory by a sanitized id, and the calibration settings rebuild the grid rectangle.
 * The image comes from the first reference layer (else originalImage) and is opened to get its
 * size. The grid is read from the first pixel layer (else the top-level grid), and
 * calibrationProgress gives the resume flag, legend unlock, custom legend and deferred charges. A
 * missing file, image ref or image throws IllegalStateException; other missing keys fall back to
 * defaults.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PatternImportDraftLoader {
    private PatternImportDraftLoader() {
    }

    static PatternImportLoadedDraft load(Context context, String projectId) throws Exception {
        // The file path is drafts/{stem}/{stem}.json using the sanitized stem. The returned id is
        // the draft's own "id", falling back to the raw projectId.
        String safeId = safeStem(projectId);
        File projectDir = PatternImportAppData.file(context, PatternImportDraftConstants.DRAFTS_SUB + "/" + safeId);
        File draftFile = new File(projectDir, safeId + ".json");
        if (!draftFile.isFile()) {
            throw new IllegalStateException("Draft project file not found: " + draftFile.getAbsolutePath());
        }
        String jsonText = new String(Files.readAllBytes(draftFile.toPath()), StandardCharsets.UTF_8);
        JSONObject draft = new JSONObject(jsonText);
        JSONObject calibrationSettings = draft.optJSONObject("calibrationSettings");
        // These defaults apply when calibrationSettings is absent. In that case the draft's width
        // and height are not consulted; they serve only as fallbacks inside that block.
        int cols = 0;
        int rows = 0;
        float offsetX = 0f;
        float offsetY = 0f;
        float cellSize = 1f;
        if (calibrationSettings != null) {
            cols = calibrationSettings.optInt("cols", draft.optInt("width", 0));
            rows = calibrationSettings.optInt("rows", draft.optInt("height", 0));
            offsetX = (float) calibrationSettings.optDouble("offsetX", 0);
            offsetY = (float) calibrationSettings.optDouble("offsetY", 0);
            cellSize = (float) calibrationSettings.optDouble("cellSize", 1);
        }
        // With offset 40,100, cellSize 10, 30 cols and 40 rows, this gives (40,100,340,500).
        // Clamping the counts keeps the rectangle at least one cell in size when they are 0.
        RectF gridScreenRect = new RectF(
            offsetX,
            offsetY,
            offsetX + Math.max(cols, 1) * cellSize,
            offsetY + Math.max(rows, 1) * cellSize
        );
        File imageFile = resolveImageFile(context, projectDir, draft);
        PatternImportImageInfo imageInfo = PatternImportImageInfo.load(context, Uri.fromFile(imageFile));
        if (imageInfo == null) {
            throw new IllegalStateException("Unable to read draft image: " + imageFile.getAbsolutePath());
        }
        List<List<String>> cnnGrid = readGrid(draft);
        JSONObject progress = draft.optJSONObject("calibrationProgress");
        // Resuming needs step "refine" and isFinished false, which is what the builder writes.
        boolean resumeRefine = progress != null && "refine".equals(progress.optString("step"))
            && !progress.optBoolean("isFinished", false);
        // This count feeds only the log line.
        int nonEmptyCells = 0;
        for (List<String> row : cnnGrid) {
            for (String cell : row) {
                if (cell != null && !cell.isEmpty()) nonEmptyCells++;
            }
        }
        Log.i("PatternImport", "draft.load projectId=" + draft.optString("id", projectId)
            + " cols=" + cols + " rows=" + rows
            + " gridRows=" + cnnGrid.size() + " filled=" + nonEmptyCells
            + " resumeRefine=" + resumeRefine);
        // Every progress-derived value has a neutral default when calibrationProgress is absent:
        // false, an empty list or null.
        boolean legendUnlocked = progress != null && progress.optBoolean("isLegendUnlocked", false);
        List<PatternImportCustomLegendEntry> customLegend = parseCustomLegend(progress);
        PatternImportLegendDeferredCharge deferredAi = parseDeferredCharge(progress);
        PatternImportXhsDeferredCharge deferredXhs = parseXhsDeferredCharge(progress);
        return new PatternImportLoadedDraft(
            draft.optString("id", projectId),
            cols,
            rows,
            gridScreenRect,
            imageInfo.width,
            imageInfo.height,
            imageFile,
            cnnGrid,
            draft.optString("paletteKey", "mard"),
            progress != null ? progress.optDouble("cnnConfidenceThreshold", 0.3) : 0.3,
            draft.optString("sourceFileName", "imported_pattern.jpg"),
            resumeRefine,
            legendUnlocked,
            customLegend,
            deferredAi,
            deferredXhs
        );
    }

    /**
     * Keeps array order and drops entries fromJson returns as null. An element that is not an
     * object makes getJSONObject throw.
     */
    private static List<PatternImportCustomLegendEntry> parseCustomLegend(JSONObject progress) throws Exception {
        List<PatternImportCustomLegendEntry> result = new ArrayList<PatternImportCustomLegendEntry>();
        if (progress == null) {
            return result;
        }
        JSONArray array = progress.optJSONArray("customLegend");
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            PatternImportCustomLegendEntry entry = PatternImportCustomLegendEntry.fromJson(array.getJSONObject(i));
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Returns null if any level is missing, or if cost ≤ 0 or chargeId is missing or empty.
     */
    private static PatternImportLegendDeferredCharge parseDeferredCharge(JSONObject progress) {
        if (progress == null) {
            return null;
        }
        JSONObject deferred = progress.optJSONObject("deferredCharges");
        if (deferred == null) {
            return null;
        }
        JSONObject ai = deferred.optJSONObject("aiLegendAnalysis");
        if (ai == null) {
            return null;
        }
        int cost = ai.optInt("cost", 0);
        String chargeId = ai.optString("chargeId", "");
        if (cost <= 0 || chargeId.isEmpty()) {
            return null;
        }
        return new PatternImportLegendDeferredCharge(cost, chargeId);
    }

    private static PatternImportXhsDeferredCharge parseXhsDeferredCharge(JSONObject progress) {
        if (progress == null) {
            return null;
        }
        JSONObject deferred = progress.optJSONObject("deferredCharges");
        if (deferred == null) {
            return null;
        }
        JSONObject xhs = deferred.optJSONObject("xhsImport");
        if (xhs == null) {
            return null;
        }
        int cost = xhs.optInt("cost", 0);
        // A missing importType defaults to "pattern".
        String importType = xhs.optString("importType", "pattern");
        String chargeId = xhs.optString("chargeId", "");
        if (cost <= 0 || chargeId.isEmpty()) {
            return null;
        }
        return new PatternImportXhsDeferredCharge(cost, importType, chargeId);
    }

    private static File resolveImageFile(Context context, File projectDir, JSONObject draft) throws Exception {
        String ref = draft.optString("originalImage", "");
        JSONArray layers = draft.optJSONArray("layers");
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if ("reference".equals(layer.optString("type"))) {
                    ref = layer.optString("data", ref);
                    break;
                }
            }
        }
        if (ref.startsWith("bfimg://")) {
            ref = ref.substring("bfimg://".length());
        }
        if (ref.isEmpty()) {
            throw new IllegalStateException("Draft missing reference image ref");
        }
        File imageFile = PatternImportRefAssets.resolveImageFile(context, ref, projectDir);
        if (imageFile == null || !imageFile.isFile()) {
            throw new IllegalStateException("Draft image file missing: " + ref);
        }
        return imageFile;
    }

    /**
     * Only the first pixel layer is checked. If its grid is absent, the top-level grid is used,
     * and with neither, the grid is empty. Ragged rows are kept, and a row that is not an array
     * makes getJSONArray throw.
     */
    private static List<List<String>> readGrid(JSONObject draft) throws Exception {
        JSONArray layers = draft.optJSONArray("layers");
        JSONArray grid = null;
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if ("pixel".equals(layer.optString("type"))) {
                    grid = layer.optJSONArray("grid");
                    break;
                }
            }
        }
        if (grid == null) {
            grid = draft.optJSONArray("grid");
        }
        if (grid == null) {
            return new ArrayList<List<String>>();
        }
        List<List<String>> gridValues = new ArrayList<List<String>>(grid.length());
        for (int i = 0; i < grid.length(); i++) {
            JSONArray row = grid.getJSONArray(i);
            List<String> rowValues = new ArrayList<String>(row.length());
            for (int j = 0; j < row.length(); j++) {
                rowValues.add(row.optString(j, ""));
            }
            gridValues.add(rowValues);
        }
        return gridValues;
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "a/b c"
     * becomes "a_b_c". An empty id becomes "draft".
     */
    private static String safeStem(String value) {
        String safe = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() ? "draft" : safe;
    }
}
