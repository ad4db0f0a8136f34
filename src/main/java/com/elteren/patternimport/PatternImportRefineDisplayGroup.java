/*
 * Groups the refine cells that share one colour id, along with the code and label shown for that
 * group in the bottom drawer. The cell list is kept as given, not copied.
 */
package com.elteren.patternimport;

import java.util.List;

/** 底部抽屉按色号分组展示的数据。 */
final class PatternImportRefineDisplayGroup {
    final String colorId;
    final String code;
    final String label;
    final List<PatternImportRefineCell> cells;

    PatternImportRefineDisplayGroup(String colorId, String code, String label,
                                    List<PatternImportRefineCell> cells) {
        this.colorId = colorId;
        this.code = code;
        this.label = label;
        this.cells = cells;
    }

}
