/*
 * Holds one color id, its code and a cell count as fixed values.
 */
package com.elteren.patternimport;

class PatternImportColorGroupSummary {
    final String colorId;
    final String code;
    final int cellCount;

    PatternImportColorGroupSummary(String colorId, String code, int cellCount) {
        this.colorId = colorId;
        this.code = code;
        this.cellCount = cellCount;
    }
}
