/*
 * Turns per-cell CNN predictions into staged cell records, then tallies those records into
 * per-color groups with recycle-bin and transparent counts, and serializes that tally as JSON.
 * buildRecords must run first: its stage codes (0 transparent, 1 accepted, 2 low-confidence, 3
 * recycle bin) and the "__TRANSPARENT__" sentinel are what summarize branches on. Palette lookups
 * map class ids to color ids and color ids to bead codes, and resolveColorId reduces an id string
 * to a short display code.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Aggregates per-cell CNN results into color groups. */
class PatternImportRecognitionGrouping {

  /**
   * Produces exactly one record per input cell, in input order, each keeping the cell's full
   * top-prediction list.
   */
  static List<PatternImportCellRecord> buildRecords(
      List<PatternImportCnnCellResult> cells, byte[] batchRgba, float confidenceFloor) {
    List<PatternImportCellRecord> out = new ArrayList<>(cells.size());
    for (int i = 0; i < cells.size(); i++) {
      PatternImportCnnCellResult c = cells.get(i);
      // A cell with no predictions gets a placeholder with probability 0, so topProb is always
      // defined and falls below any positive floor.
      PatternImportCnnPrediction topPred =
          c.top.isEmpty() ? new PatternImportCnnPrediction("", 0f) : c.top.get(0);
      float topProb = topPred.prob;
      boolean transparent = false;
      // A cell is transparent only if it has a prediction at or above the floor whose class is the
      // empty class; a weak empty-class guess goes to the recycle bin instead.
      if (c.top.isEmpty() || topProb < confidenceFloor) {
        transparent = false;
      } else if (PatternImportClassLabels.isEmptyClassId(topPred.classId)) {
        transparent = true;
      }
      if (transparent) {
        out.add(
            new PatternImportCellRecord(
                c.row,
                c.col,
                topProb,
                0,
                "__TRANSPARENT__",
                "__TRANSPARENT__",
                c.top));
        continue;
      }
      // No prediction or below the confidence threshold: goes to the recycle bin.
      if (c.top.isEmpty() || topProb < confidenceFloor) {
        out.add(
            new PatternImportCellRecord(
                c.row, c.col, topProb, 3, "", "", c.top));
        continue;
      }
      String colorId;
      try {
        colorId = PatternImportPaletteLookup.cnnColorIdFromClassId(topPred.classId);
      } catch (IllegalStateException e) {
        out.add(new PatternImportCellRecord(c.row, c.col, topProb, 3, "", "", c.top));
        continue;
      }
      if (colorId == null || colorId.isEmpty()) {
        out.add(new PatternImportCellRecord(c.row, c.col, topProb, 3, "", "", c.top));
        continue;
      }
      // Cells at or above the floor but below CONFIDENCE_ACCEPT get stage 2, so they keep their
      // color but stay apart from confident stage-1 cells.
      int stage = topProb >= PatternImportCnnConstants.CONFIDENCE_ACCEPT ? 1 : 2;
      out.add(
          new PatternImportCellRecord(
              c.row, c.col, topProb, stage, colorId, colorId, c.top));
    }
    return out;
  }

  static PatternImportGroupingResult summarize(List<PatternImportCellRecord> records) {
    Map<String, Integer> counts = new HashMap<>();
    int recycleBin = 0;
    int transparent = 0;
    for (PatternImportCellRecord r : records) {
      // An empty color id also counts as recycle bin, even if its stage is not 3.
      if (r.stage == 3 || r.currentColorId.isEmpty()) {
        recycleBin++;
        continue;
      }
      if ("__TRANSPARENT__".equals(r.currentColorId)) {
        transparent++;
        continue;
      }
      counts.put(r.currentColorId, counts.getOrDefault(r.currentColorId, 0) + 1);
    }
    List<PatternImportColorGroupSummary> groups = new ArrayList<>();
    for (Map.Entry<String, Integer> e : counts.entrySet()) {
      String colorId = e.getKey();
      String code = PatternImportPaletteLookup.beadCodeInInstalledSession(colorId);
      groups.add(new PatternImportColorGroupSummary(colorId, code, e.getValue()));
    }
    // HashMap iteration order is unspecified, so sorting by color id gives a stable group order in
    // the JSON.
    groups.sort((a, b) -> a.colorId.compareTo(b.colorId));
    return new PatternImportGroupingResult(groups, recycleBin, transparent);
  }

  /**
   * The output has the form
   * {"colorGroups":[{"colorId","code","cellCount"}...],"recycleBinCount":n,"transparentCount":n}.
   */
  static String toJson(PatternImportGroupingResult result) throws Exception {
    JSONObject root = new JSONObject();
    JSONArray arr = new JSONArray();
    for (PatternImportColorGroupSummary g : result.colorGroups) {
      JSONObject o = new JSONObject();
      o.put("colorId", g.colorId);
      o.put("code", g.code);
      o.put("cellCount", g.cellCount);
      arr.put(o);
    }
    root.put("colorGroups", arr);
    root.put("recycleBinCount", result.recycleBinCount);
    root.put("transparentCount", result.transparentCount);
    return root.toString();
  }

  /**
   * Null and empty input both yield "".
   */
  static String displayCode(String colorIdOrId) {
    String id = colorIdOrId == null || colorIdOrId.isEmpty() ? null : colorIdOrId;
    return resolveColorId(id);
  }

  private static String resolveColorId(String id) {
    if (id == null || id.isEmpty()) return "";
    // An "ID_" prefix is dropped first; if the rest is an integer it is returned, so "ID_42" gives
    // "42" and "42" gives "42".
    String raw = id.startsWith("ID_") ? id.substring(3) : id;
    try {
      Integer.parseInt(raw);
      return raw;
    } catch (NumberFormatException ignored) {
    }
    // Otherwise everything after the first underscore is kept, so "ABC_12_3" gives "12_3" and
    // "ID_x" gives "x"; split drops trailing empty parts, so "A_" yields one part and is returned
    // unchanged.
    if (id.contains("_")) {
      String[] parts = id.split("_");
      if (parts.length > 1) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
          if (i > 1) sb.append('_');
          sb.append(parts[i]);
        }
        return sb.toString();
      }
    }
    return id;
  }
}
