/*
 * Finds which display group matches a colour id. It first tries an exact id match, then a match
 * through normalised alias keys of the id and its resolved palette entry. A miss is logged with
 * every group id and returns -1.
 */
package com.elteren.patternimport;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PatternImportRefineGroupLookup {
    private static final String TAG = "PatternImportRefine";

    private PatternImportRefineGroupLookup() {
    }

    static int indexOfGroup(
            List<PatternImportRefineDisplayGroup> groups,
            String colorId,
            String paletteKey) {
        if (groups == null || groups.isEmpty() || colorId == null || colorId.isEmpty()) {
            return -1;
        }
        // An exact match wins before any alias comparison, so identical ids never depend on alias
        // normalisation.
        for (int i = 0; i < groups.size(); i++) {
            if (colorId.equals(groups.get(i).colorId)) {
                return i;
            }
        }
        // Takes the first group whose alias set shares any key with the target's. Earlier groups
        // win when several overlap.
        Set<String> target = aliasKeysFor(colorId, paletteKey);
        for (int i = 0; i < groups.size(); i++) {
            Set<String> groupKeys = aliasKeysFor(groups.get(i).colorId, paletteKey);
            if (keysOverlap(target, groupKeys)) {
                return i;
            }
        }
        Log.w(TAG, "indexOfGroup failed: colorId=" + colorId
                + " paletteKey=" + paletteKey
                + " groupIds=" + groupIds(groups));
        return -1;
    }

    /**
     * Joins the aliases of the raw id with those of the resolved entry's id and code, so a code
     * and an id for one colour can meet.
     */
    private static Set<String> aliasKeysFor(String colorId, String paletteKey) {
        Set<String> keys = new HashSet<>(PatternImportColorCodeNormalize.aliasKeys(colorId));
        PatternImportPaletteLookup.ColorEntry entry = PatternImportPaletteLookup.resolveSessionColor(colorId, paletteKey);
        if (entry != null) {
            keys.addAll(PatternImportColorCodeNormalize.aliasKeys(entry.id));
            keys.addAll(PatternImportColorCodeNormalize.aliasKeys(entry.code));
        }
        return keys;
    }

    private static boolean keysOverlap(Set<String> left, Set<String> right) {
        for (String key : left) {
            if (right.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static String groupIds(List<PatternImportRefineDisplayGroup> groups) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(groups.get(i).colorId);
        }
        return sb.append(']').toString();
    }
}
