/*
 * Describes a fixed grid of square tiles over a source image and works out which tiles a viewport
 * touches. build derives column and row counts from the image size, and save persists the grid as
 * JSON in the session directory. tileRect and intersectingTiles map between tile coordinates and
 * image pixels.
 */
package com.elteren.patternimport;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class PatternImportTileIndex {
    final int imageWidth;
    final int imageHeight;
    final int tileSize;
    final int cols;
    final int rows;

    PatternImportTileIndex(int imageWidth, int imageHeight, int tileSize, int cols, int rows) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.tileSize = tileSize;
        this.cols = cols;
        this.rows = rows;
    }

    static PatternImportTileIndex build(int imageWidth, int imageHeight) {
        int tileSize = PatternImportTileConstants.TILE_SIZE;
        // Ceiling division with a floor of one: a 1300×600 image with 512-pixel tiles gives
        // (1300+511)/512 = 3 columns and 2 rows.
        int cols = Math.max(1, (imageWidth + tileSize - 1) / tileSize);
        int rows = Math.max(1, (imageHeight + tileSize - 1) / tileSize);
        return new PatternImportTileIndex(imageWidth, imageHeight, tileSize, cols, rows);
    }

    static void save(PatternImportTileIndex index, PatternImportWorkDirectory workDirectory) throws Exception {
        // The session must be ready before sessionFile can resolve; a null file still aborts the
        // save.
        workDirectory.ensureSessionReady();
        File indexFile = workDirectory.sessionFile("tile_index.json");
        if (indexFile == null) {
            throw new IllegalStateException("session unavailable");
        }
        PatternImportWorkDirectory.ensureParentDir(indexFile);
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("imageWidth", index.imageWidth);
        root.put("imageHeight", index.imageHeight);
        root.put("tileSize", index.tileSize);
        root.put("cols", index.cols);
        root.put("rows", index.rows);
        // FileOutputStream truncates, so an existing index file is replaced.
        try (FileOutputStream out = new FileOutputStream(indexFile)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Edge tiles are clipped to the image, e.g. tile (2, 1) of a 1300×600 image spans x 1024–1300
     * and y 512–600; the max keeps every rect at least one pixel wide and tall.
     */
    Rect tileRect(int tileCol, int tileRow) {
        int left = tileCol * tileSize;
        int top = tileRow * tileSize;
        int right = Math.min(imageWidth, left + tileSize);
        int bottom = Math.min(imageHeight, top + tileSize);
        return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    List<int[]> intersectingTiles(RectF imageViewport) {
        // Left and top are truncated and right and bottom rounded up so partly covered pixels
        // count, then all are clamped to the image; a viewport entirely outside yields an empty
        // list.
        int left = Math.max(0, (int) imageViewport.left);
        int top = Math.max(0, (int) imageViewport.top);
        int right = Math.min(imageWidth, (int) Math.ceil(imageViewport.right));
        int bottom = Math.min(imageHeight, (int) Math.ceil(imageViewport.bottom));
        if (right <= left || bottom <= top) {
            return new ArrayList<>();
        }
        int minCol = left / tileSize;
        int maxCol = (right - 1) / tileSize;
        int minRow = top / tileSize;
        int maxRow = (bottom - 1) / tileSize;
        List<int[]> tiles = new ArrayList<>();
        // Results come row by row; a viewport spanning x 500–1030 covers columns 0 through 2
        // because the last column is computed from right - 1.
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (col < cols && row < rows) {
                    tiles.add(new int[]{col, row});
                }
            }
        }
        return tiles;
    }
}
