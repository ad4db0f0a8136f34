/*
 * Lease on one pooled strip decoder. Closing it hands the strip index back to the pool, so
 * try-with-resources keeps the pool's reference count balanced.
 */
package com.elteren.patternimport;

final class PatternImportRefinePreviewStripDecoderLease implements AutoCloseable {
    private final PatternImportRefinePreviewStripDecoderPool pool;
    private final int stripIndex;
    private final PatternImportRegionDecoder decoder;
    private boolean released;

    PatternImportRefinePreviewStripDecoderLease(
            PatternImportRefinePreviewStripDecoderPool pool,
            int stripIndex,
            PatternImportRegionDecoder decoder
    ) {
        this.pool = pool;
        this.stripIndex = stripIndex;
        this.decoder = decoder;
    }

    PatternImportRegionDecoder decoder() {
        return decoder;
    }

    @Override
    public void close() {
        // Repeated close calls are ignored, so one lease decrements the pool's count at most once.
        if (released) {
            return;
        }
        released = true;
        pool.releaseLease(stripIndex);
    }
}
