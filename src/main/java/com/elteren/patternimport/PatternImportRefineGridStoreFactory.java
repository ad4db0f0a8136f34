/*
 * Builds a grid store from a draft grid of colour strings, merging classifier results where a
 * matching cell exists. Each non-empty grid position becomes one record. With a classifier result,
 * its confidence, top and original id are kept, while the draft value decides the stage and
 * current colour.
 */
package com.elteren.patternimport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PatternImportRefineGridStoreFactory {
    private PatternImportRefineGridStoreFactory() {
    }

    static PatternImportRefineGridStore fromDraftGrid(
            int cols,
            int rows,
            List<List<String>> currentGrid,
            String paletteKey,
            List<PatternImportCellRecord> cnnResults) throws Exception {
        Map<String, PatternImportCellRecord> cnnByCell = PatternImportCnnResultsIO.lookupByCell(cnnResults);
        List<PatternImportCellRecord> records = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            // Rows or columns shorter than cols×rows are read as "", so a ragged or short grid is
            // accepted.
            List<String> gridRow = row < currentGrid.size() ? currentGrid.get(row) : java.util.Collections.emptyList();
            for (int col = 0; col < cols; col++) {
                String value = col < gridRow.size() ? gridRow.get(col) : "";
                // Empty positions produce no record, and so no cell in the store.
                if (value == null || value.isEmpty()) {
                    continue;
                }
                // Classifier results are matched by the same "row_col" key the store uses.
                PatternImportCellRecord cnn = cnnByCell.get(PatternImportRefineGridStore.cellKey(row, col));
                if (cnn != null) {
                    records.add(mergedRecord(row, col, value, paletteKey, cnn));
                } else {
                    records.add(recordForValue(row, col, value, paletteKey));
                }
            }
        }
        Log.i("PatternImport", "refineStore.fromDraftGrid records=" + records.size()
                + " cols=" + cols + " rows=" + rows
                + " cnn=" + (cnnResults != null ? cnnResults.size() : 0));
        return new PatternImportRefineGridStore(cols, rows, records);
    }

    private static PatternImportCellRecord mergedRecord(
            int row,
            int col,
            String value,
            String paletteKey,
            PatternImportCellRecord cnn) {
        PatternImportCellRecord base = recordForValue(row, col, value, paletteKey);
        // The classifier's original id is kept unless it is null or empty, in which case the
        // draft-derived id is used.
        String originalId = cnn.originalColorId != null && !cnn.originalColorId.isEmpty()
                ? cnn.originalColorId
                : base.originalColorId;
        return new PatternImportCellRecord(
                row,
                col,
                cnn.confidence,
                base.stage,
                base.currentColorId,
                originalId,
                cnn.top);
    }

    /**
     * "-1" gives a recycle record at stage 3 with confidence 0 and empty ids. "0" gives a
     * transparent record at stage 0 with confidence 1. Any other value is imported as a palette id
     * at stage 2 with confidence 0.
     */
    private static PatternImportCellRecord recordForValue(int row, int col, String value, String paletteKey) {
        if ("-1".equals(value)) {
            return new PatternImportCellRecord(row, col, 0f, 3,
                    "", "", java.util.Collections.emptyList());
        }
        if ("0".equals(value)) {
            return new PatternImportCellRecord(row, col, 1f, 0,
                    "__TRANSPARENT__", "__TRANSPARENT__", java.util.Collections.emptyList());
        }
        String id = PatternImportPaletteLookup.importGridColorId(value, paletteKey);
        return new PatternImportCellRecord(row, col, 0f, 2,
                id, id, java.util.Collections.emptyList());
    }
}
