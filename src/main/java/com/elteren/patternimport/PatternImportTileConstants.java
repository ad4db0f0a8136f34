/*
 * Fixed sizes and limits for tiled image viewing, shared by the tile index, navigator and viewport
 * loader.
 */
package com.elteren.patternimport;

final class PatternImportTileConstants {
    static final int TILE_SIZE = 512;
    static final int[] PYRAMID_MAX_SIDES = {512, 1024, 2048, 4096};
    static final float ZOOM_TILE_THRESHOLD = 1.5f;
    static final float MAX_ZOOM_SCALE = 100f;
    static final float PREVIEW_MAX_SIDE = 4096f;
    static final int MAX_TILES_PER_VIEWPORT = 64;
    static final int MAX_CONCURRENT_TILE_DECODES = 4;
    static final int GESTURE_DEBOUNCE_MS = 120;
    /**
     * Measured in kilobytes to match the navigator cache's sizeOf, giving 65536 KB of bitmaps.
     */
    static final int CACHE_KB = 64 * 1024;

    private PatternImportTileConstants() {}
}
