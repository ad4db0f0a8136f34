/*
 * Loads the saved legend crop image and builds what is needed to view it in tiles. That is image
 * info with a preview, plus a tile index and a preview pyramid, combined in a tile navigator. load
 * first checks the file and that its decoded size equals the expected size, and throws on any
 * mismatch before building the tile structures. Closing the assets closes the navigator.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

final class PatternImportLegendCropAssets implements AutoCloseable {

    final PatternImportImageInfo imageInfo;
    final PatternImportTileNavigator tileNavigator;

    private PatternImportLegendCropAssets(
        @NonNull PatternImportImageInfo imageInfo,
        @NonNull PatternImportTileNavigator tileNavigator
    ) {
        this.imageInfo = imageInfo;
        this.tileNavigator = tileNavigator;
    }

    @NonNull
    static PatternImportLegendCropAssets load(
        @NonNull Context context,
        @Nullable File cropImageFile,
        int expectedWidth,
        int expectedHeight
    ) throws Exception {
        // A null file, a missing path or a directory all fail here before any decoding.
        if (cropImageFile == null || !cropImageFile.isFile()) {
            throw new IllegalStateException("legend crop image file missing");
        }
        PatternImportImageInfo imageInfo = PatternImportImageInfo.load(context, Uri.fromFile(cropImageFile));
        // An info without a preview bitmap is rejected, because the canvas view draws that preview
        // whenever the navigator yields no base image.
        if (imageInfo == null || imageInfo.preview == null) {
            throw new IllegalStateException("legend crop imageInfo unavailable path=" + cropImageFile.getAbsolutePath());
        }
        // The tile index and pyramid are built from the expected size, so the decoded image must
        // match it exactly. For example, an expected 1200x800 against a decoded 800x1200 throws.
        if (imageInfo.width != expectedWidth || imageInfo.height != expectedHeight) {
            throw new IllegalStateException(String.format(
                "legend crop image size mismatch expected=%dx%d actual=%dx%d",
                expectedWidth,
                expectedHeight,
                imageInfo.width,
                imageInfo.height
            ));
        }
        PatternImportTileIndex tileIndex = PatternImportTileIndex.build(expectedWidth, expectedHeight);
        PatternImportPreviewPyramid previewPyramid = PatternImportPreviewPyramid.build(
            cropImageFile,
            expectedWidth,
            expectedHeight
        );
        // The navigator reads tiles from the same crop file that was just validated.
        PatternImportTileNavigator tileNavigator = new PatternImportTileNavigator(
            cropImageFile,
            tileIndex,
            previewPyramid
        );
        return new PatternImportLegendCropAssets(imageInfo, tileNavigator);
    }

    @Override
    public void close() {
        tileNavigator.close();
    }
}
