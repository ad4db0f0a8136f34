/*
 * Saves each cell's CNN top-K predictions as a JSON file in a project's draft directory and loads
 * them back keyed by cell, for merging into cell records. write sorts the cells row-major,
 * requires exactly cols × rows of them, and stores only a list of [numeric class id, probability]
 * pairs per cell, so a cell's position is its index. loadTopByCell reads this version-2 layout or
 * an older layout of objects with row, col and top, and returns an empty map on a missing file, a
 * read or parse error, or a cell-count mismatch. mergeTop then swaps in a loaded list wherever one
 * exists.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists per-cell CNN top-K into the draft directory:
 * {@code privalix_projects/drafts/<projectId>/pattern_import_cnn_debug.json}
 *
 * <p><b>v2 compact format:</b> cells are stored row-major, each prediction as
 * {@code [classId_int, prob]}. classId 0 = blank.</p>
 */
final class PatternImportCnnDebugResultsIO {
    private static final String TAG = "PatternImport";

    /**
     * Written into each file; the loader treats a missing version as 1 and any value of 2 or more
     * as the compact layout.
     */
    static final int VERSION = 2;

    /**
     * Written as the "fields" array; loadTopByCell does not read it.
     */
    static final String[] FIELDS = new String[] {
            "top",
    };

    private PatternImportCnnDebugResultsIO() {
    }

    static File draftFile(Context context, String projectId) {
        return PatternImportAppData.file(context,
                "privalix_projects/drafts/" + safeStem(projectId) + "/pattern_import_cnn_debug.json");
    }

    static void write(
            Context context,
            String projectId,
            int cols,
            int rows,
            List<PatternImportCellRecord> cells) throws Exception {
        // Sorting a copy leaves the caller's list untouched. The count check runs before any
        // directory or file is touched, so a wrong count writes nothing.
        List<PatternImportCellRecord> sorted = sortRowMajor(cells);
        validateCellCount(sorted, cols, rows, projectId);
        File file = draftFile(context, projectId);
        File dir = file.getParentFile();
        // A failed mkdirs is an error only when the directory still doesn't exist.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create draft directory: " + dir.getAbsolutePath());
        }
        JSONObject root = new JSONObject();
        root.put("version", VERSION);
        root.put("cols", cols);
        root.put("rows", rows);
        JSONArray fields = new JSONArray();
        for (String field : FIELDS) {
            fields.put(field);
        }
        root.put("fields", fields);
        root.put("cells", encodeV2Cells(sorted));
        // Files.write with default options creates or truncates, so this replaces any earlier file
        // for the project.
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "cnnDebug.write projectId=" + projectId + " cells=" + sorted.size());
    }

    static void delete(Context context, String projectId) {
        File file = draftFile(context, projectId);
        // A missing file is not an error; only an existing file that can't be deleted is logged.
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "cnnDebug.delete failed projectId=" + projectId + " path=" + file.getAbsolutePath());
        }
    }

    static boolean exists(Context context, String projectId) {
        return draftFile(context, projectId).isFile();
    }

    /**
     * Replaces per-cell {@code top[]} with the loaded predictions, keeping
     * {@code confidence / stage / currentColorId / originalColorId}.
     */
    static List<PatternImportCellRecord> mergeTop(
            List<PatternImportCellRecord> cells,
            Map<String, List<PatternImportCnnPrediction>> topByCell) {
        // With nothing loaded, returns the very same list rather than a copy.
        if (topByCell == null || topByCell.isEmpty()) {
            return cells;
        }
        List<PatternImportCellRecord> out = new ArrayList<>(cells.size());
        for (PatternImportCellRecord cell : cells) {
            List<PatternImportCnnPrediction> top = topByCell.get(
                    PatternImportRefineGridStore.cellKey(cell.row, cell.col));
            // Cells with no list, or an empty one, keep their original record object.
            if (top == null || top.isEmpty()) {
                out.add(cell);
                continue;
            }
            out.add(new PatternImportCellRecord(
                    cell.row,
                    cell.col,
                    cell.confidence,
                    cell.stage,
                    cell.currentColorId,
                    cell.originalColorId,
                    top));
        }
        return out;
    }

    /**
     * Loads {@code cells[].top} from debug JSON keyed by {@link PatternImportRefineGridStore#cellKey}.
     * Missing or unreadable file returns an empty map.
     */
    static Map<String, List<PatternImportCnnPrediction>> loadTopByCell(Context context, String projectId) {
        File file = draftFile(context, projectId);
        if (!file.isFile()) {
            return Collections.emptyMap();
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A file without a version field is read as version 1.
            int version = root.optInt("version", 1);
            if (version >= 2) {
                return decodeV2TopByCell(root, projectId);
            }
            return decodeV1TopByCell(root.optJSONArray("cells"));
        } catch (Exception e) {
            Log.e(TAG, "cnnDebug.load failed projectId=" + projectId, e);
            return Collections.emptyMap();
        }
    }

    private static Map<String, List<PatternImportCnnPrediction>> decodeV2TopByCell(
            JSONObject root,
            String projectId) throws Exception {
        int cols = root.getInt("cols");
        int rows = root.getInt("rows");
        JSONArray cells = root.getJSONArray("cells");
        // Position comes from the index alone, so the length must equal cols × rows; a mismatch
        // discards the whole file rather than placing cells wrongly.
        int expected = cols * rows;
        if (cells.length() != expected) {
            Log.e(TAG, "cnnDebug.decodeV2 count mismatch projectId=" + projectId
                    + " expected=" + expected + " actual=" + cells.length());
            return Collections.emptyMap();
        }
        Map<String, List<PatternImportCnnPrediction>> top = new HashMap<>();
        for (int ci = 0; ci < cells.length(); ci++) {
            // Row-major index: with cols 4, index 9 is row 2, col 1. When cols is 0, only an empty
            // array passes the check above, so the loop never divides.
            int row = ci / cols;
            int col = ci % cols;
            List<PatternImportCnnPrediction> cellTop = decodeTopCell(cells.getJSONArray(ci));
            // Empty lists are left out of the map; mergeTop would keep those cells unchanged
            // anyway.
            if (!cellTop.isEmpty()) {
                top.put(PatternImportRefineGridStore.cellKey(row, col), cellTop);
            }
        }
        return top;
    }

    private static Map<String, List<PatternImportCnnPrediction>> decodeV1TopByCell(JSONArray cells)
            throws Exception {
        Map<String, List<PatternImportCnnPrediction>> top = new HashMap<>();
        if (cells == null) {
            return top;
        }
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            int row = cell.getInt("row");
            int col = cell.getInt("col");
            List<PatternImportCnnPrediction> cellTop = decodeLegacyTop(cell.optJSONArray("top"));
            // Unlike version 2, cells without top are stored as empty lists. A missing row or col
            // throws, and the load returns an empty map.
            top.put(PatternImportRefineGridStore.cellKey(row, col), cellTop);
        }
        return top;
    }

    private static JSONArray encodeV2Cells(List<PatternImportCellRecord> cells) throws Exception {
        JSONArray out = new JSONArray();
        for (PatternImportCellRecord cell : cells) {
            out.put(encodeTopCell(cell.top));
        }
        return out;
    }

    private static JSONArray encodeTopCell(List<PatternImportCnnPrediction> top) throws Exception {
        JSONArray topArr = new JSONArray();
        if (top == null) {
            return topArr;
        }
        for (PatternImportCnnPrediction pred : top) {
            JSONArray pair = new JSONArray();
            // Each prediction becomes a two-element array: the class id as an integer, then the
            // probability rounded to two decimals.
            pair.put(encodeClassId(pred.classId));
            pair.put(roundProb(pred.prob));
            topArr.put(pair);
        }
        return topArr;
    }

    private static List<PatternImportCnnPrediction> decodeTopCell(JSONArray topArr) throws Exception {
        List<PatternImportCnnPrediction> top = new ArrayList<>();
        for (int t = 0; t < topArr.length(); t++) {
            JSONArray pair = topArr.getJSONArray(t);
            // The loaded classId is the decimal form of the stored integer, e.g. 7 becomes "7". It
            // can differ from the id that was written, because writing passes it through
            // cnnColorIdFromClassId.
            String classId = decodeClassId(pair.get(0));
            float prob = (float) pair.getDouble(1);
            top.add(new PatternImportCnnPrediction(classId, prob));
        }
        return top;
    }

    private static List<PatternImportCnnPrediction> decodeLegacyTop(JSONArray topArr) throws Exception {
        List<PatternImportCnnPrediction> top = new ArrayList<>();
        if (topArr == null) {
            return top;
        }
        for (int t = 0; t < topArr.length(); t++) {
            JSONObject pred = topArr.getJSONObject(t);
            top.add(new PatternImportCnnPrediction(
                    pred.getString("classId"),
                    (float) pred.getDouble("prob")));
        }
        return top;
    }

    private static int encodeClassId(String classId) {
        String cnnColorId = PatternImportPaletteLookup.cnnColorIdFromClassId(classId);
        // An empty or transparent color id is stored as 0, the blank class. Any other id must
        // parse as an integer, or the whole write throws.
        if (cnnColorId.isEmpty() || "__TRANSPARENT__".equals(cnnColorId)) {
            return 0;
        }
        try {
            return Integer.parseInt(cnnColorId);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("cnnDebug non-numeric classId: " + classId, e);
        }
    }

    private static String decodeClassId(Object raw) throws Exception {
        if (raw instanceof Number) {
            return String.valueOf(((Number) raw).intValue());
        }
        // A string such as "07" becomes "7"; a non-numeric value throws, and the load then returns
        // an empty map.
        return String.valueOf(Integer.parseInt(String.valueOf(raw)));
    }

    private static double roundProb(float prob) {
        // Two decimals, e.g. 0.8765 → 87.65 → 88 → 0.88, so loaded probabilities can differ from
        // the originals by up to 0.005.
        return Math.round(prob * 100.0) / 100.0;
    }

    private static List<PatternImportCellRecord> sortRowMajor(List<PatternImportCellRecord> cells) {
        List<PatternImportCellRecord> sorted = new ArrayList<>(cells);
        // Row, then column: the same order decodeV2TopByCell assumes when it turns an index back
        // into a position. Only the total count is checked afterwards, not that each position
        // appears once.
        sorted.sort(Comparator.comparingInt((PatternImportCellRecord c) -> c.row)
                .thenComparingInt(c -> c.col));
        return sorted;
    }

    private static void validateCellCount(
            List<PatternImportCellRecord> cells,
            int cols,
            int rows,
            String projectId) {
        int expected = cols * rows;
        if (cells.size() != expected) {
            throw new IllegalStateException("cnnDebug.write count mismatch projectId=" + projectId
                    + " expected=" + expected + " actual=" + cells.size());
        }
    }

    private static String safeStem(String value) {
        // Characters other than ASCII letters, digits, '.', '_' and '-' become '_', e.g. "a b/c"
        // becomes "a_b_c"; an empty id becomes "draft".
        String normalized = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return normalized.isEmpty() ? "draft" : normalized;
    }
}
