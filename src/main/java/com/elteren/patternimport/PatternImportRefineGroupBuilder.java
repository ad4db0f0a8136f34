/*
 * Splits a store's cells into display groups. The recycle group comes first, then the transparent
 * group, then one group per assigned colour in bead colour order. Empty pools get no group.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PatternImportRefineGroupBuilder {
    private PatternImportRefineGroupBuilder() {
    }

    static List<PatternImportRefineDisplayGroup> build(PatternImportRefineGridStore store, String paletteKey) {
        Map<String, List<PatternImportRefineCell>> assignedById = new HashMap<>();
        List<PatternImportRefineCell> recycleCells = new ArrayList<>();
        List<PatternImportRefineCell> emptyCells = new ArrayList<>();

        for (PatternImportRefineCell cell : store.allCells()) {
            if ("-1".equals(cell.colorId)) {
                recycleCells.add(cell);
            } else if ("0".equals(cell.colorId)) {
                emptyCells.add(cell);
            } else {
                // Any id other than "-1" or "0" gets its own group, keyed by the raw colorId.
                assignedById.computeIfAbsent(cell.colorId, key -> new ArrayList<>()).add(cell);
            }
        }

        List<PatternImportRefineDisplayGroup> groups = new ArrayList<>();
        if (!recycleCells.isEmpty()) {
            groups.add(group("-1", "待分配", "待分配", sortCellsByConfidence(recycleCells)));
        }
        if (!emptyCells.isEmpty()) {
            groups.add(group("0", "空", "空", sortCellsByConfidence(emptyCells)));
        }

        List<String> assignedIds = new ArrayList<>(assignedById.keySet());
        // Compares bead codes resolved for the palette. When their order ties, the raw id string
        // decides, so the order stays stable.
        assignedIds.sort((a, b) -> {
            int byOrder = PatternImportBeadColorOrder.compare(
                    PatternImportPaletteLookup.beadCodeFor(a, paletteKey),
                    PatternImportPaletteLookup.beadCodeFor(b, paletteKey));
            if (byOrder != 0) {
                return byOrder;
            }
            return a.compareTo(b);
        });

        for (String colorId : assignedIds) {
            String beadCode = PatternImportPaletteLookup.beadCodeFor(colorId, paletteKey);
            // Both code and label are the bead code resolved for the palette.
            groups.add(group(
                    colorId,
                    beadCode,
                    beadCode,
                    sortCellsByConfidence(assignedById.get(colorId))));
        }
        return groups;
    }

    /**
     * Copies the list, then sorts by ascending confidence, so the least certain cells come first.
     * Ties break by row, then by column.
     */
    private static List<PatternImportRefineCell> sortCellsByConfidence(List<PatternImportRefineCell> cells) {
        List<PatternImportRefineCell> sorted = new ArrayList<>(cells);
        sorted.sort((a, b) -> {
            if (a.confidence != b.confidence) {
                return Float.compare(a.confidence, b.confidence);
            }
            if (a.row != b.row) {
                return Integer.compare(a.row, b.row);
            }
            return Integer.compare(a.col, b.col);
        });
        return sorted;
    }

    private static PatternImportRefineDisplayGroup group(
            String colorId,
            String code,
            String label,
            List<PatternImportRefineCell> cells) {
        return new PatternImportRefineDisplayGroup(colorId, code, label, cells);
    }
}
