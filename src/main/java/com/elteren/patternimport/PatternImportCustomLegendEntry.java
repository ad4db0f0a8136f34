/*
 * Value object for a user-defined legend entry with a JSON round trip: toJson writes every field
 * plus an rgb object, and fromJson rebuilds an entry, filling defaults for missing fields.
 */
package com.elteren.patternimport;

import org.json.JSONObject;

final class PatternImportCustomLegendEntry {
    final String id;
    final String name;
    final String hex;
    final int suggestedCount;

    PatternImportCustomLegendEntry(String id, String name, String hex, int suggestedCount) {
        this.id = id;
        this.name = name;
        this.hex = hex;
        this.suggestedCount = suggestedCount;
    }

    /**
     * The rgb object always holds 226, 232 and 240 whatever hex contains; hex is written as given.
     */
    JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("hex", hex);
        json.put("suggestedCount", suggestedCount);
        JSONObject rgb = new JSONObject();
        rgb.put("r", 226);
        rgb.put("g", 232);
        rgb.put("b", 240);
        json.put("rgb", rgb);
        return json;
    }

    /**
     * Returns null when id is missing or empty; a missing name falls back to the id, a missing hex
     * to a fixed default and a missing count to 0.
     */
    static PatternImportCustomLegendEntry fromJson(JSONObject json) {
        String entryId = json.optString("id", "");
        if (entryId.isEmpty()) {
            return null;
        }
        return new PatternImportCustomLegendEntry(
                entryId,
                json.optString("name", entryId),
                json.optString("hex", "#E2E8F0"),
                json.optInt("suggestedCount", 0)
        );
    }
}
