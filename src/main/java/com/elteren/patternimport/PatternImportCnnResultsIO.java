/*
 * Stores a project's recognition results for a cell grid as a compact JSON draft and reads them
 * back into cell records. Writing sorts the cells row-major and checks the count against cols
 * times rows. Each cell is then stored as a [confidence, colorId] pair, and the debug store either
 * receives the top-K predictions or has its file removed. Loading picks a decoder from the stored
 * version: version 2 arrays rebuild row and column from their position, while older per-cell
 * objects carry them explicitly. When predictions are requested, they come from the debug store if
 * its file exists, otherwise from "top" arrays embedded in older main files.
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
 * Draft CNN results store.
 *
 * <p>Main {@code pattern_import_cnn.json} keeps only final grid geometry, current paint state,
 * and recognition confidence. Top-K debug data lives in {@link PatternImportCnnDebugResultsIO}.
 */
final class PatternImportCnnResultsIO {

    private static final String TAG = "PatternImport";
    /**
     * Files at this version or higher are read as position-encoded arrays. Lower or missing
     * versions go to the object decoder.
     */
    static final int VERSION = 2;

    /**
     * Names the entries of each encoded cell array in order. It is written into the file as
     * "fields", but the decoders read by position, not by these names.
     */
    static final String[] FIELDS = new String[] {
            "confidence",
            "currentColorId"
    };

    private PatternImportCnnResultsIO() {
    }

    /**
     * The project id passes through safeStem so it forms a single path segment. Ids that differ
     * only in replaced characters, such as "a/b" and "a b", map to the same file.
     */
    static File draftFile(Context context, String projectId) {
        return PatternImportAppData.file(
                context,
                "privalix_projects/drafts/" + safeStem(projectId) + "/pattern_import_cnn.json"
        );
    }

    static void write(
            Context context,
            String projectId,
            int cols,
            int rows,
            List<PatternImportCellRecord> cells,
            boolean includeTop
    ) throws Exception {
        // The main file is written first. If that throws (count mismatch, non-numeric color id,
        // I/O error), the debug store is left untouched.
        writeMain(context, projectId, cols, rows, cells);
        // With includeTop false, an existing debug file is deleted. A later load with includeTop
        // then cannot merge predictions from an earlier write into these cells.
        if (includeTop) {
            PatternImportCnnDebugResultsIO.write(context, projectId, cols, rows, cells);
        } else {
            PatternImportCnnDebugResultsIO.delete(context, projectId);
        }
    }

    /**
     * Returns null when the main file is missing or cannot be decoded. Without includeTop, cells
     * carry no predictions and stage 0.
     */
    static List<PatternImportCellRecord> load(
            Context context,
            String projectId,
            boolean includeTop
    ) {
        List<PatternImportCellRecord> cells = loadMain(context, projectId, includeTop);
        if (cells == null) {
            return null;
        }
        if (!includeTop) {
            return cells;
        }
        // The debug file takes precedence; embedded legacy data is consulted only when it is
        // absent.
        if (PatternImportCnnDebugResultsIO.exists(context, projectId)) {
            Map<String, List<PatternImportCnnPrediction>> top =
                    PatternImportCnnDebugResultsIO.loadTopByCell(context, projectId);
            return PatternImportCnnDebugResultsIO.mergeTop(cells, top);
        }
        // Reads the main file a second time looking for per-cell "top" arrays. If none are found
        // or parsing throws, the cells come back as decoded.
        return loadLegacyEmbeddedTop(context, projectId, cells);
    }

    /**
     * Keys each cell by the refine-grid key of its row and column. A null list gives an empty map,
     * and a later cell at the same position replaces an earlier one.
     */
    static Map<String, PatternImportCellRecord> lookupByCell(List<PatternImportCellRecord> cells) {
        Map<String, PatternImportCellRecord> out = new HashMap<>();
        if (cells == null) {
            return out;
        }
        for (PatternImportCellRecord cell : cells) {
            out.put(PatternImportRefineGridStore.cellKey(cell.row, cell.col), cell);
        }
        return out;
    }

    private static void writeMain(
            Context context,
            String projectId,
            int cols,
            int rows,
            List<PatternImportCellRecord> cells
    ) throws Exception {
        // Sorting a copy leaves the caller's list unchanged and fixes the order decodeV2 relies
        // on: the i-th array entry is row i / cols, column i % cols.
        List<PatternImportCellRecord> sorted = sortRowMajor(cells);
        // Runs before the directory or file is touched, so a wrong count throws without
        // overwriting the previous draft.
        validateCellCount(sorted, cols, rows, projectId);
        File file = draftFile(context, projectId);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Unable to create draft directory: " + parent.getAbsolutePath());
        }
        JSONObject json = new JSONObject();
        json.put("version", VERSION);
        json.put("cols", cols);
        json.put("rows", rows);
        json.put("fields", new JSONArray(FIELDS));
        json.put("cells", encodeV2Cells(sorted));
        // Files.write truncates and replaces any existing content.
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<PatternImportCellRecord> loadMain(
            Context context,
            String projectId,
            boolean includeTop
    ) {
        File file = draftFile(context, projectId);
        // A missing draft yields null, as does any parse or decode exception caught below.
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            );
            // A file without a version key counts as version 1.
            int version = root.optInt("version", 1);
            if (version >= VERSION) {
                return decodeV2(root, projectId, includeTop);
            }
            return decodeV1(root.optJSONArray("cells"), includeTop);
        } catch (Exception e) {
            Log.e(TAG, "cnnResults.load failed projectId=" + projectId, e);
            return null;
        }
    }

    private static List<PatternImportCellRecord> decodeV2(
            JSONObject root,
            String projectId,
            boolean includeTop
    ) throws Exception {
        int cols = root.getInt("cols");
        int rows = root.getInt("rows");
        JSONArray cellArray = root.getJSONArray("cells");
        // A mismatch returns null rather than a partial grid; for example, cols 4 and rows 3 need
        // exactly 12 entries.
        int expected = cols * rows;
        if (cellArray.length() != expected) {
            Log.e(TAG, "cnnResults.decodeV2 count mismatch projectId=" + projectId
                    + " expected=" + expected + " actual=" + cellArray.length());
            return null;
        }
        List<PatternImportCellRecord> cells = new ArrayList<>(cellArray.length());
        for (int i = 0; i < cellArray.length(); i++) {
            JSONArray raw = cellArray.getJSONArray(i);
            // Position gives the coordinates: with cols 4, entry 9 is row 2, column 1.
            int row = i / cols;
            int col = i % cols;
            float confidence = (float) raw.getDouble(0);
            // Arrays with three or more entries hold the color at index 2, shorter ones at index
            // 1, which is the layout encodeV2Cells writes.
            int colorIndex = raw.length() >= 3 ? 2 : 1;
            String colorId = decodeColorId(raw, colorIndex);
            int stage = includeTop ? deriveStage(confidence, colorId) : 0;
            // Only the current color is stored, so it fills both the current and the original
            // color id.
            cells.add(new PatternImportCellRecord(
                    row,
                    col,
                    confidence,
                    stage,
                    colorId,
                    colorId,
                    Collections.emptyList()
            ));
        }
        return cells;
    }

    private static List<PatternImportCellRecord> decodeV1(
            JSONArray cellArray,
            boolean includeTop
    ) throws Exception {
        List<PatternImportCellRecord> cells = new ArrayList<>();
        if (cellArray == null) {
            return cells;
        }
        for (int i = 0; i < cellArray.length(); i++) {
            JSONObject obj = cellArray.getJSONObject(i);
            // A missing or empty originalColorId falls back to the current color.
            String currentColorId = obj.optString("currentColorId", "");
            String originalColorId = obj.optString("originalColorId", "");
            if (originalColorId.isEmpty()) {
                originalColorId = currentColorId;
            }
            // row, col and confidence are required and throw if absent; stage is read only when
            // includeTop is set.
            cells.add(new PatternImportCellRecord(
                    obj.getInt("row"),
                    obj.getInt("col"),
                    (float) obj.getDouble("confidence"),
                    includeTop ? obj.getInt("stage") : 0,
                    currentColorId,
                    originalColorId,
                    Collections.emptyList()
            ));
        }
        return cells;
    }

    private static List<PatternImportCellRecord> loadLegacyEmbeddedTop(
            Context context,
            String projectId,
            List<PatternImportCellRecord> cells
    ) {
        File file = draftFile(context, projectId);
        if (!file.isFile()) {
            return cells;
        }
        try {
            JSONObject root = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            );
            // Only the object-per-cell format carries "top" arrays; a version 2 array entry makes
            // getJSONObject throw, which lands in the catch below.
            JSONArray cellArray = root.optJSONArray("cells");
            Map<String, List<PatternImportCnnPrediction>> top = decodeLegacyTopByCell(cellArray);
            if (!top.isEmpty()) {
                Log.i(TAG, "cnnResults.loadLegacyTop projectId=" + projectId + " cells=" + top.size());
                return PatternImportCnnDebugResultsIO.mergeTop(cells, top);
            }
        } catch (Exception e) {
            Log.e(TAG, "cnnResults.loadLegacyTop failed projectId=" + projectId, e);
        }
        return cells;
    }

    private static JSONArray encodeV2Cells(List<PatternImportCellRecord> cells) throws Exception {
        JSONArray array = new JSONArray();
        for (PatternImportCellRecord cell : cells) {
            JSONArray row = new JSONArray();
            // Confidence is written rounded to two decimals, so a reload gets the rounded value,
            // not the original float.
            row.put(roundConfidence(cell.confidence));
            row.put(encodeColorId(cell.currentColorId));
            array.put(row);
        }
        return array;
    }

    /**
     * Rounds half up to two decimals: 0.876 becomes 87.6, rounds to 88, and is stored as 0.88.
     */
    private static double roundConfidence(float confidence) {
        return Math.round(confidence * 100.0) / 100.0;
    }

    /**
     * Produces the integers decodeColorId maps back: null, empty or "-1" give -1,
     * "__TRANSPARENT__" or "0" give 0, and numeric text such as "17" gives 17. Any other text
     * throws and aborts the write.
     */
    private static int encodeColorId(String currentColorId) {
        if (currentColorId == null || currentColorId.isEmpty() || "-1".equals(currentColorId)) {
            return -1;
        }
        if ("__TRANSPARENT__".equals(currentColorId) || "0".equals(currentColorId)) {
            return 0;
        }
        try {
            return Integer.parseInt(currentColorId);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("cnnResults non-numeric currentColorId: " + currentColorId, e);
        }
    }

    /**
     * An empty color gives 3 and transparent gives 0. Otherwise, confidence at or above
     * PatternImportCnnConstants.CONFIDENCE_ACCEPT gives 1 and anything below gives 2. The empty
     * check comes first, so an uncolored cell is 3 whatever its confidence.
     */
    private static int deriveStage(float confidence, String colorId) {
        if (colorId == null || colorId.isEmpty()) {
            return 3;
        }
        if ("__TRANSPARENT__".equals(colorId)) {
            return 0;
        }
        if (confidence >= PatternImportCnnConstants.CONFIDENCE_ACCEPT) {
            return 1;
        }
        return 2;
    }

    /**
     * Numbers decode -1 to empty, 0 to "__TRANSPARENT__" and others to their decimal text. String
     * entries get the same mapping, and an index past the end yields empty.
     */
    private static String decodeColorId(JSONArray row, int index) throws Exception {
        if (row.length() <= index) {
            return "";
        }
        Object raw = row.get(index);
        if (raw instanceof Number) {
            // intValue drops any fraction, so 17.9 decodes as "17".
            int value = ((Number) raw).intValue();
            if (value == -1) {
                return "";
            }
            if (value == 0) {
                return "__TRANSPARENT__";
            }
            return String.valueOf(value);
        }
        String text = row.optString(index, "");
        if (text.isEmpty() || "-1".equals(text)) {
            return "";
        }
        if ("0".equals(text) || "__TRANSPARENT__".equals(text)) {
            return "__TRANSPARENT__";
        }
        return text;
    }

    private static Map<String, List<PatternImportCnnPrediction>> decodeLegacyTopByCell(
            JSONArray cellArray
    ) throws Exception {
        Map<String, List<PatternImportCnnPrediction>> top = new HashMap<>();
        if (cellArray == null) {
            return top;
        }
        for (int i = 0; i < cellArray.length(); i++) {
            JSONObject obj = cellArray.getJSONObject(i);
            JSONArray topArray = obj.optJSONArray("top");
            // Cells with a missing or empty list are skipped, so an empty map means no legacy
            // predictions.
            if (topArray == null || topArray.length() == 0) {
                continue;
            }
            top.put(
                    PatternImportRefineGridStore.cellKey(obj.getInt("row"), obj.getInt("col")),
                    decodeLegacyTop(topArray)
            );
        }
        return top;
    }

    private static List<PatternImportCnnPrediction> decodeLegacyTop(JSONArray topArray) throws Exception {
        List<PatternImportCnnPrediction> out = new ArrayList<>();
        for (int i = 0; i < topArray.length(); i++) {
            JSONObject pred = topArray.getJSONObject(i);
            // classId and prob are required; a missing one throws, and loadLegacyEmbeddedTop then
            // returns the cells without any predictions.
            out.add(new PatternImportCnnPrediction(
                    pred.getString("classId"),
                    (float) pred.getDouble("prob")
            ));
        }
        return out;
    }

    private static List<PatternImportCellRecord> sortRowMajor(List<PatternImportCellRecord> cells) {
        List<PatternImportCellRecord> sorted = new ArrayList<>(cells);
        sorted.sort(Comparator.comparingInt((PatternImportCellRecord c) -> c.row)
                .thenComparingInt(c -> c.col));
        return sorted;
    }

    private static void validateCellCount(
            List<PatternImportCellRecord> cells,
            int cols,
            int rows,
            String projectId
    ) {
        int expected = cols * rows;
        if (cells.size() != expected) {
            throw new IllegalStateException("cnnResults.write count mismatch projectId=" + projectId
                    + " expected=" + expected + " actual=" + cells.size());
        }
    }

    private static String safeStem(String value) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my project/1" gives "my_project_1". An empty id becomes "draft", and a
        // null id throws.
        String stem = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return stem.isEmpty() ? "draft" : stem;
    }
}
