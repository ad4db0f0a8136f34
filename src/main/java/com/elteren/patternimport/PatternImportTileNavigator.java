/*
 * Decodes single tiles of a large image file on demand and caches them. Four BitmapRegionDecoder
 * instances are opened on the same file, each guarded by its own lock, so callers passing
 * different decode slots can decode in parallel. Finished tiles go into an LRU cache keyed by
 * column and row. The tile grid comes from the index, and low-resolution navigation images come
 * from the preview pyramid.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;

class PatternImportTileNavigator implements AutoCloseable {
    static class TileSlice {
        final int col;
        final int row;
        final Bitmap bitmap;
        final Rect pixelRect;

        TileSlice(int col, int row, Bitmap bitmap, Rect pixelRect) {
            this.col = col;
            this.row = row;
            this.bitmap = bitmap;
            this.pixelRect = pixelRect;
        }
    }

    private final PatternImportTileIndex tileIndex;
    private final PatternImportPreviewPyramid pyramid;
    private final LruCache<String, Bitmap> cache;
    /**
     * Decoder slot i is only used while holding decodeLocks[i].
     */
    private final BitmapRegionDecoder[] decoders = new BitmapRegionDecoder[PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES];
    private final Object[] decodeLocks = new Object[PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES];

    PatternImportTileNavigator(
            File sourceFile,
            PatternImportTileIndex tileIndex,
            PatternImportPreviewPyramid pyramid
    ) throws Exception {
        for (int i = 0; i < PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES; i++) {
            decodeLocks[i] = new Object();
            try (FileInputStream input = new FileInputStream(sourceFile)) {
                decoders[i] = BitmapRegionDecoder.newInstance(input, false);
            }
            // newInstance can return null when the file cannot be decoded; construction then fails
            // instead of leaving an empty slot.
            if (decoders[i] == null) {
                throw new IllegalStateException("tile decoder unavailable slot=" + i);
            }
        }
        this.tileIndex = tileIndex;
        this.pyramid = pyramid;
        // Sizes are counted in kilobytes, so the CACHE_KB budget limits bitmap memory rather than
        // the number of entries.
        this.cache = new LruCache<String, Bitmap>(PatternImportTileConstants.CACHE_KB) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    Bitmap navigationImage(float scale, int sourceWidth, int sourceHeight) {
        return pyramid.navigationImage(scale, sourceWidth, sourceHeight);
    }

    PatternImportTileIndex getTileIndex() {
        return tileIndex;
    }

    TileSlice decodeTileSlice(int tileCol, int tileRow) throws Exception {
        // Always uses decoder slot 0, so these calls serialize with each other and with slot-0
        // loader tasks.
        return decodeTileSlice(tileCol, tileRow, 0);
    }

    TileSlice decodeTileSlice(int tileCol, int tileRow, int decodeSlot) throws Exception {
        Rect pixelRect = tileIndex.tileRect(tileCol, tileRow);
        return new TileSlice(tileCol, tileRow, decodeTile(tileCol, tileRow, pixelRect, decodeSlot), pixelRect);
    }

    void clearCache() {
        cache.evictAll();
    }

    @Override
    public void close() {
        clearCache();
        for (BitmapRegionDecoder decoder : decoders) {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }

    private Bitmap decodeTile(int tileCol, int tileRow, Rect pixelRect, int decodeSlot) throws Exception {
        // The cache is checked before any lock is taken, so two threads missing the same key both
        // decode it and the later put replaces the earlier bitmap.
        String key = tileCol + ":" + tileRow;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // floorMod keeps negative slots in range, e.g. -1 maps to slot 3.
        int slot = Math.floorMod(decodeSlot, PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap tile;
        synchronized (decodeLocks[slot]) {
            tile = decoders[slot].decodeRegion(pixelRect, options);
        }
        if (tile == null) {
            throw new IllegalStateException("tile decode failed");
        }
        cache.put(key, tile);
        return tile;
    }
}
