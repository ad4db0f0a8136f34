/*
 * Holds the editable colour assignment of every imported grid cell as a flat list of mutable
 * cells. Each cell's colorId is a palette id, "-1" for the recycle pool (stage 3), or "0" for
 * transparent. Records are turned into cells with gridValue and back with exportRecords. Grid
 * exports, summaries and the display groups built by PatternImportRefineGroupBuilder all read the
 * same list. Every mutating method clears the per-palette count cache, so assignedCount recounts
 * on its next call.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PatternImportRefineGridStore {
    private final List<PatternImportRefineCell> cells;
    final int cols;
    final int rows;
    /**
     * Cached count of cells per resolved palette id, valid only for the palette in
     * assignedCountPaletteKey. Null means it must be rebuilt.
     */
    private Map<String, Integer> assignedCountByPaletteId;
    private String assignedCountPaletteKey = "";

    PatternImportRefineGridStore(int cols, int rows, List<PatternImportCellRecord> records) {
        this.cols = cols;
        this.rows = rows;
        this.cells = new ArrayList<>(records.size());
        for (PatternImportCellRecord record : records) {
            cells.add(new PatternImportRefineCell(
                    record.row,
                    record.col,
                    gridValue(record),
                    record.originalColorId,
                    record.confidence,
                    record.stage,
                    record.top));
        }
    }

    /**
     * Returns a rows×cols grid in which every in-bounds cell is written through gridExportColorId,
     * recycle and transparent markers included. Positions with no cell, and out-of-range cells,
     * stay "".
     */
    List<List<String>> gridValues(String paletteKey) {
        List<List<String>> grid = emptyGrid();
        for (PatternImportRefineCell cell : cells) {
            if (inBounds(cell.row, cell.col)) {
                grid.get(cell.row).set(cell.col, PatternImportPaletteLookup.gridExportColorId(cell.colorId, paletteKey));
            }
        }
        return grid;
    }

    /**
     * Works like gridValues, except that recycle ("-1") and transparent ("0") cells are left as
     * "", so only real colours appear.
     */
    List<List<String>> finalGridValues(String paletteKey) {
        List<List<String>> grid = emptyGrid();
        for (PatternImportRefineCell cell : cells) {
            if (!inBounds(cell.row, cell.col) || "-1".equals(cell.colorId) || "0".equals(cell.colorId)) {
                continue;
            }
            grid.get(cell.row).set(cell.col, PatternImportPaletteLookup.gridExportColorId(cell.colorId, paletteKey));
        }
        return grid;
    }

    /**
     * Counts cells per raw colorId, including "-1" and "0", and sorts them by plain string order
     * of the id.
     */
    List<Map.Entry<String, Integer>> groupSummaries() {
        Map<String, Integer> counts = new HashMap<>();
        for (PatternImportRefineCell cell : cells) {
            if (cell.colorId != null && !cell.colorId.isEmpty()) {
                counts.put(cell.colorId, counts.getOrDefault(cell.colorId, 0) + 1);
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> a.getKey().compareTo(b.getKey()));
        return entries;
    }

    int recycleCount() {
        int count = 0;
        for (PatternImportRefineCell cell : cells) {
            if ("-1".equals(cell.colorId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans the whole list in order and returns the first cell at that position, or null.
     */
    PatternImportRefineCell cell(int row, int col) {
        for (PatternImportRefineCell cell : cells) {
            if (cell.row == row && cell.col == col) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Sets the cell to stage 2 whatever the colour. moveToRecycle changes the stage to 3
     * afterwards.
     */
    void assign(int row, int col, String colorId) {
        PatternImportRefineCell cell = cell(row, col);
        if (cell == null) {
            return;
        }
        cell.colorId = colorId;
        cell.stage = 2;
        invalidateAssignmentCounts();
    }

    void moveToRecycle(int row, int col) {
        assign(row, col, "-1");
        PatternImportRefineCell cell = cell(row, col);
        if (cell != null) {
            cell.stage = 3;
        }
    }

    /**
     * Returns the store's own list, not a copy, so the display groups hold these same cell
     * objects.
     */
    List<PatternImportRefineCell> allCells() {
        return cells;
    }

    List<PatternImportRefineDisplayGroup> displayGroups(String paletteKey) {
        return PatternImportRefineGroupBuilder.build(this, paletteKey);
    }

    /**
     * Uses recordColorId to turn the markers back into record form: "-1" becomes "" and "0"
     * becomes "__TRANSPARENT__".
     */
    List<PatternImportCellRecord> exportRecords() {
        List<PatternImportCellRecord> records = new ArrayList<>(cells.size());
        for (PatternImportRefineCell cell : cells) {
            records.add(new PatternImportCellRecord(
                    cell.row,
                    cell.col,
                    cell.confidence,
                    cell.stage,
                    recordColorId(cell),
                    cell.originalColorId,
                    cell.top));
        }
        return records;
    }

    /**
     * Keys use the cellKey "row_col" form. Assigning "-1" gives stage 3 and any other id gives
     * stage 2. The cache is cleared only when at least one cell changed. Null or empty keys return
     * 0.
     */
    int assignSelection(Set<String> cellKeys, String colorId) {
        int assigned = 0;
        if (cellKeys == null || cellKeys.isEmpty()) {
            return assigned;
        }
        for (PatternImportRefineCell cell : cells) {
            if (!cellKeys.contains(cellKey(cell.row, cell.col))) {
                continue;
            }
            cell.colorId = colorId;
            cell.stage = "-1".equals(colorId) ? 3 : 2;
            assigned++;
        }
        if (assigned > 0) {
            invalidateAssignmentCounts();
        }
        return assigned;
    }

    /**
     * Skips recycle and transparent cells. Other ids become the resolver's canonical id, or go to
     * the recycle pool at stage 3 when it returns null.
     */
    void applyLegendRemap(PatternImportRefineLegendRemap.LegendIdResolver resolver) {
        for (PatternImportRefineCell cell : cells) {
            if ("-1".equals(cell.colorId) || "0".equals(cell.colorId)) {
                continue;
            }
            String canonical = resolver.canonicalLegendId(cell.colorId);
            if (canonical != null) {
                cell.colorId = canonical;
            } else {
                cell.colorId = "-1";
                cell.stage = 3;
            }
        }
        invalidateAssignmentCounts();
    }

    /**
     * Keeps only ids in the given set. Any other coloured cell goes to the recycle pool at stage
     * 3.
     */
    void remapCells(Set<String> orderedLegendIds) {
        for (PatternImportRefineCell cell : cells) {
            if ("-1".equals(cell.colorId) || "0".equals(cell.colorId)) {
                continue;
            }
            if (!orderedLegendIds.contains(cell.colorId)) {
                cell.colorId = "-1";
                cell.stage = 3;
            }
        }
        invalidateAssignmentCounts();
    }

    /**
     * Resolves colorId to its session palette entry id, falling back to the raw id, so two ids
     * that resolve to the same entry share one count.
     */
    int assignedCount(String colorId, String paletteKey) {
        PatternImportPaletteLookup.ColorEntry entry = PatternImportPaletteLookup.resolveSessionColor(colorId, paletteKey);
        String key = entry != null ? entry.id : colorId;
        Integer count = assignedCountByPaletteId(paletteKey).get(key);
        return count == null ? 0 : count;
    }

    private Map<String, Integer> assignedCountByPaletteId(String paletteKey) {
        // The cache is reused only for the same paletteKey. A different key rebuilds the map and
        // replaces it.
        if (assignedCountByPaletteId != null && paletteKey.equals(assignedCountPaletteKey)) {
            return assignedCountByPaletteId;
        }
        Map<String, Integer> counts = new HashMap<>();
        for (PatternImportRefineCell cell : cells) {
            if ("-1".equals(cell.colorId) || "0".equals(cell.colorId)) {
                continue;
            }
            PatternImportPaletteLookup.ColorEntry entry =
                    PatternImportPaletteLookup.resolveSessionColor(cell.colorId, paletteKey);
            String key = entry != null ? entry.id : cell.colorId;
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }
        assignedCountByPaletteId = counts;
        assignedCountPaletteKey = paletteKey;
        return counts;
    }

    private void invalidateAssignmentCounts() {
        assignedCountByPaletteId = null;
        assignedCountPaletteKey = "";
    }

    static String cellKey(int row, int col) {
        return row + "_" + col;
    }

    private List<List<String>> emptyGrid() {
        List<List<String>> grid = new ArrayList<>(rows);
        for (int r = 0; r < rows; r++) {
            List<String> rowValues = new ArrayList<>(cols);
            for (int c = 0; c < cols; c++) {
                rowValues.add("");
            }
            grid.add(rowValues);
        }
        return grid;
    }

    private boolean inBounds(int row, int col) {
        return row >= 0 && row < rows && col >= 0 && col < cols;
    }

    /**
     * A record at stage 3 or with an empty current id becomes "-1" even if it has a colour.
     * "__TRANSPARENT__" becomes "0".
     */
    private static String gridValue(PatternImportCellRecord record) {
        if (record.stage == 3 || record.currentColorId.isEmpty()) {
            return "-1";
        }
        if ("__TRANSPARENT__".equals(record.currentColorId)) {
            return "0";
        }
        return record.currentColorId;
    }

    private static String recordColorId(PatternImportRefineCell cell) {
        if ("-1".equals(cell.colorId)) {
            return "";
        }
        if ("0".equals(cell.colorId)) {
            return "__TRANSPARENT__";
        }
        return cell.colorId;
    }
}
