/*
 * Keeps a small set of open region decoders, one per strip file, keyed by strip index and ordered
 * by access. acquire maps a row to its strip, reuses or opens that strip's decoder, increments its
 * reference count and returns a lease. Closing the lease calls releaseLease. When the count
 * reaches zero, releaseLease either trims idle entries beyond capacity or, if the pool is closed,
 * closes that entry. Only entries with a zero count are ever closed, so a decoder in use stays
 * open even past capacity. All map and counter changes happen under the pool's monitor.
 */
package com.elteren.patternimport;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU of strip preview decoders for one Refine preview directory.
 *
 * <p>{@link #acquire(int)} returns a lease whose {@link AutoCloseable#close()} releases the entry.
 * Entries still leased when the pool is closed are closed on their last release.
 */
final class PatternImportRefinePreviewStripDecoderPool implements AutoCloseable {
    private static final int DEFAULT_CACHE_SIZE = 3;

    private final File previewDir;
    private final int cols;
    private final int rows;
    private final int stripRows;
    private final int cacheSize;

    /**
     * With access order set to true, get moves an entry to the end, so iteration starts at the
     * least recently used strip.
     */
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>(8, 0.75f, true);
    private boolean closed;

    PatternImportRefinePreviewStripDecoderPool(File previewDir, int cols, int rows, int stripRows) {
        this(previewDir, cols, rows, stripRows, DEFAULT_CACHE_SIZE);
    }

    PatternImportRefinePreviewStripDecoderPool(
            File previewDir,
            int cols,
            int rows,
            int stripRows,
            int cacheSize
    ) {
        this.previewDir = previewDir;
        this.cols = cols;
        this.rows = rows;
        this.stripRows = stripRows;
        // Capacity is at least 1, even for a zero or negative argument.
        this.cacheSize = Math.max(1, cacheSize);
    }

    PatternImportRefinePreviewStripDecoderLease acquire(int row) throws Exception {
        int index = PatternImportRefinePreviewStripLayout.stripIndex(row, stripRows);
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("step=refine-thumbnail strip pool closed");
            }
            Entry entry = touchOrOpen(index);
            // Every lease returned here must be closed once, or its entry can never be evicted.
            entry.refCount++;
            return new PatternImportRefinePreviewStripDecoderLease(this, index, entry.decoder);
        }
    }

    void releaseLease(int stripIndex) {
        synchronized (this) {
            Entry entry = entries.get(stripIndex);
            // An unknown index, or a count that is already zero, is ignored rather than driven
            // negative.
            if (entry == null || entry.refCount <= 0) {
                return;
            }
            entry.refCount--;
            if (entry.refCount > 0) {
                return;
            }
            if (closed) {
                closeEntry(stripIndex, entry);
                return;
            }
            // Leased entries are skipped at open time, so the map can exceed capacity. It is
            // trimmed here once an entry goes idle. With cacheSize 3, if all three entries are
            // idle after this release, the least recently used one is closed and two remain.
            evictIdleWhileOverCapacity();
        }
    }

    private Entry touchOrOpen(int index) throws Exception {
        Entry existing = entries.get(index);
        if (existing != null) {
            entries.remove(index);
            entries.put(index, existing);
            return existing;
        }
        // Room is made before opening, so once the new entry is added the size stays at or below
        // capacity whenever an idle entry was available.
        evictIdleWhileOverCapacity();
        Entry opened = openEntry(index);
        entries.put(index, opened);
        return opened;
    }

    private Entry openEntry(int index) throws Exception {
        File file = PatternImportRefinePreviewWriter.stripFile(previewDir, index);
        // A missing strip throws before anything is added to the map, and the reference count is
        // left untouched.
        if (!file.isFile()) {
            throw new IllegalStateException(
                    "step=refine-thumbnail strip missing index=" + index + " path=" + file.getAbsolutePath()
            );
        }
        // The decoder is sized to the full preview width and this strip's own pixel height, which
        // is shorter for a partial last strip.
        int stripPx = PatternImportRefinePreviewStripLayout.previewWidth(cols);
        int stripHeight = PatternImportRefinePreviewStripLayout.stripHeight(index, rows, stripRows);
        PatternImportRegionDecoder decoder = new PatternImportRegionDecoder(file, stripPx, stripHeight);
        return new Entry(decoder);
    }

    private void evictIdleWhileOverCapacity() {
        // Because the test is ">=", the loop leaves one free slot for the next open. It stops
        // early once every remaining entry is leased.
        while (entries.size() >= cacheSize) {
            if (!evictOneIdle()) {
                break;
            }
        }
    }

    private boolean evictOneIdle() {
        // Iteration runs from least to most recently used, so the oldest idle decoder goes first.
        // The method returns right after the removal, so the iterator is never advanced past it.
        for (Map.Entry<Integer, Entry> candidate : entries.entrySet()) {
            if (candidate.getValue().refCount != 0) {
                continue;
            }
            closeEntry(candidate.getKey(), candidate.getValue());
            return true;
        }
        return false;
    }

    private void closeEntry(int stripIndex, Entry entry) {
        entry.decoder.close();
        entries.remove(stripIndex);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            Iterator<Map.Entry<Integer, Entry>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Entry> record = it.next();
                // Leased entries stay in the map so that releaseLease can find them and close each
                // one on its last release.
                if (record.getValue().refCount != 0) {
                    continue;
                }
                record.getValue().decoder.close();
                it.remove();
            }
        }
    }

    private static final class Entry {
        final PatternImportRegionDecoder decoder;
        int refCount;

        Entry(PatternImportRegionDecoder decoder) {
            this.decoder = decoder;
        }
    }
}
