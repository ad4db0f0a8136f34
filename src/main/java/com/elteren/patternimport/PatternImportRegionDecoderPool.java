/*
 * Opens a set of region decoders on the same JPEG, at least one even for a count of zero, and
 * hands them out by row so rows spread across them. close closes each decoder and empties the
 * list.
 */
package com.elteren.patternimport;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PatternImportRegionDecoderPool implements AutoCloseable {
    private final List<PatternImportRegionDecoder> decoders = new ArrayList<>();

    PatternImportRegionDecoderPool(@NonNull File jpegFile, int width, int height, int decoderCount) throws Exception {
        for (int index = 0; index < Math.max(1, decoderCount); index++) {
            decoders.add(new PatternImportRegionDecoder(jpegFile, width, height));
        }
    }

    PatternImportRegionDecoder decoderFor(int row) {
        // Rows map round-robin; with three decoders, row 4 gets decoder 1.
        return decoders.get(row % decoders.size());
    }

    @Override
    public void close() {
        for (PatternImportRegionDecoder decoder : decoders) {
            decoder.close();
        }
        decoders.clear();
    }
}
