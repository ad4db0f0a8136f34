/*
 * Chooses which grid tiles to work on for a viewport: it takes every tile the index reports as
 * intersecting the viewport and, when there are more than maxTiles, keeps only the maxTiles whose
 * centers lie closest to the viewport center.
 */
package com.elteren.patternimport;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Picks the tiles intersecting a viewport, nearest to the viewport center first, capped at a maximum count. */
final class PatternImportTileViewportPlanner {
  private PatternImportTileViewportPlanner() {
  }

  static List<int[]> prioritize(
      RectF viewport,
      PatternImportTileIndex index,
      int maxTiles
  ) {
    List<int[]> pairs = index.intersectingTiles(viewport);
    // When the intersecting list already fits, it is returned as the index produced it, in the
    // index's order rather than by distance.
    if (pairs.size() <= maxTiles) {
      return pairs;
    }
    float centerX = (viewport.left + viewport.right) / 2f;
    float centerY = (viewport.top + viewport.bottom) / 2f;
    List<ScoredTile> scored = new ArrayList<>();
    for (int[] pair : pairs) {
      Rect tileRect = index.tileRect(pair[0], pair[1]);
      float tileCenterX = (tileRect.left + tileRect.right) / 2f;
      float tileCenterY = (tileRect.top + tileRect.bottom) / 2f;
      float dx = tileCenterX - centerX;
      float dy = tileCenterY - centerY;
      // Squared distance is enough for ordering, so no square root is taken; a tile centered 3 px
      // right of and 4 px below the viewport center scores 25.
      scored.add(new ScoredTile(pair[0], pair[1], dx * dx + dy * dy));
    }
    Collections.sort(scored, Comparator.comparingDouble(tile -> tile.dist));
    List<int[]> result = new ArrayList<>();
    for (int i = 0; i < Math.min(maxTiles, scored.size()); i++) {
      ScoredTile tile = scored.get(i);
      result.add(new int[] {tile.col, tile.row});
    }
    return result;
  }

  private static final class ScoredTile {
    final int col;
    final int row;
    final float dist;

    ScoredTile(int col, int row, float dist) {
      this.col = col;
      this.row = row;
      this.dist = dist;
    }
  }
}
