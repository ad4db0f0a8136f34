/*
 * Holds the outcome of grouping: the color group summaries plus the recycle-bin and transparent
 * counts, set once in the constructor.
 */
package com.elteren.patternimport;

import java.util.List;

/** 分组完成结果 */
class PatternImportGroupingResult {
    final List<PatternImportColorGroupSummary> colorGroups;
    final int recycleBinCount;
    final int transparentCount;

    PatternImportGroupingResult(List<PatternImportColorGroupSummary> colorGroups,
                                int recycleBinCount,
                                int transparentCount) {
        this.colorGroups = colorGroups;
        this.recycleBinCount = recycleBinCount;
        this.transparentCount = transparentCount;
    }
}
