package com.elteren.patternimport;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the palette picker opens with: the brand shown first, the recent colour refs, the colour to
 * mark as selected, how many cells each colour already has, and the page's UI strings.
 */
final class OmbPalettePickerConfig {
    final String activeBrand;
    final List<String> recentColorIds;
    final String selectedColorId;
    final Map<String, Integer> assignedCountByColorId;
    private final Map<String, String> uiStrings;

    /**
     * A null count map becomes an empty one, so every colour counts as 0.
     */
    OmbPalettePickerConfig(String activeBrand,
                           List<String> recentColorIds,
                           String selectedColorId,
                           Map<String, Integer> assignedCountByColorId,
                           Map<String, String> uiStrings) {
        this.activeBrand = activeBrand;
        this.recentColorIds = recentColorIds;
        this.selectedColorId = selectedColorId;
        this.assignedCountByColorId = assignedCountByColorId == null
                ? Collections.emptyMap() : assignedCountByColorId;
        this.uiStrings = uiStrings;
    }

    /** The page's text for key, or the built-in fallback when the page gave none. */
    String ui(String key, String fallback) {
        String value = uiStrings == null ? null : uiStrings.get(key);
        return value == null ? fallback : value;
    }
}
