/*
 * Rewrites legend entries so that each one takes the id of a matching group from the grid store.
 * mergeLegendMetadata first collects the store's group ids, leaving out "-1" and "0". For each
 * entry, canonicalCnnGroupId then returns the first of those ids that
 * PatternImportPaletteLookup.sameSessionColor pairs with the entry's id or name under the palette
 * key. An entry with no match keeps its own id. Name, hex and suggested count are copied
 * unchanged, and the output keeps the input order.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PatternImportRefineLegendRemap {
    interface LegendIdResolver {
        String canonicalLegendId(String id);
    }

    private PatternImportRefineLegendRemap() {
    }

    static List<PatternImportCustomLegendEntry> mergeLegendMetadata(
            List<PatternImportCustomLegendEntry> resetEntries,
            PatternImportRefineGridStore store,
            String paletteKey
    ) {
        List<String> groupIds = cnnGroupIds(store);
        List<PatternImportCustomLegendEntry> merged = new ArrayList<>(resetEntries.size());
        for (PatternImportCustomLegendEntry reset : resetEntries) {
            // A null result means no group matched, so the entry's own id is kept.
            String id = canonicalCnnGroupId(reset, groupIds, paletteKey);
            if (id == null) {
                id = reset.id;
            }
            merged.add(new PatternImportCustomLegendEntry(
                    id,
                    reset.name,
                    reset.hex,
                    reset.suggestedCount
            ));
        }
        return merged;
    }

    private static List<String> cnnGroupIds(PatternImportRefineGridStore store) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : store.groupSummaries()) {
            String id = entry.getKey();
            // Groups "-1" and "0" are never offered as targets, so no legend entry can be remapped
            // onto them.
            if ("-1".equals(id) || "0".equals(id)) {
                continue;
            }
            out.add(id);
        }
        return out;
    }

    private static String canonicalCnnGroupId(
            PatternImportCustomLegendEntry reset,
            List<String> cnnIds,
            String paletteKey
    ) {
        // The first match in store order wins. Within each group the id is tried before the name,
        // so an earlier group matched by name beats a later group matched by id.
        for (String cnnId : cnnIds) {
            if (PatternImportPaletteLookup.sameSessionColor(reset.id, cnnId, paletteKey)) {
                return cnnId;
            }
            if (reset.name != null
                    && PatternImportPaletteLookup.sameSessionColor(reset.name, cnnId, paletteKey)) {
                return cnnId;
            }
        }
        return null;
    }
}
