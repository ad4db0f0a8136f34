/*
 * Decodes one image file into a short list of downsampled bitmaps and picks one of them to stand
 * in for the full image at low zoom. build walks PatternImportTileConstants.PYRAMID_MAX_SIDES in
 * order, decoding each level in RGB_565 with a power-of-two sample size, and stops at the first
 * later size beyond the image's long side. navigationImage then maps a zoom scale to the first
 * level large enough. The width and height passed in must describe the file, since sample sizes
 * are computed from them and not from the file.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class PatternImportPreviewPyramid {
    private static final String TAG = "PatternImportPreviewPyramid";
    /**
     * Never empty; kept in PYRAMID_MAX_SIDES order.
     */
    private final List<Level> levels;

    private PatternImportPreviewPyramid(List<Level> levels) {
        this.levels = levels;
    }

    static PatternImportPreviewPyramid build(File imageFile, int imageWidth, int imageHeight) {
        validateImageFile(imageFile);
        List<Level> built = new ArrayList<>();
        int longSide = Math.max(imageWidth, imageHeight);
        for (int maxSide : PatternImportTileConstants.PYRAMID_MAX_SIDES) {
            // The first size is always decoded even when it exceeds the image, so there is at
            // least one level. The loop stops at the first later size above the long side, because
            // that size would only decode at sample size 1 again.
            if (!built.isEmpty() && maxSide > longSide) {
                break;
            }
            Bitmap bitmap = decodeLevel(imageFile, imageWidth, imageHeight, maxSide);
            if (bitmap == null) {
                throw new IllegalStateException(
                        "preview pyramid decode failed maxSide=" + maxSide
                                + " path=" + imageFile.getAbsolutePath());
            }
            built.add(new Level(maxSide, bitmap));
            Log.i(TAG, String.format(
                    Locale.US,
                    "level maxSide=%d bitmap=%dx%d",
                    maxSide,
                    bitmap.getWidth(),
                    bitmap.getHeight()));
        }
        // Reached only when PYRAMID_MAX_SIDES is empty, since the first iteration either adds a
        // level or throws.
        if (built.isEmpty()) {
            throw new IllegalStateException("preview pyramid: no levels decoded path="
                    + imageFile.getAbsolutePath());
        }
        return new PatternImportPreviewPyramid(built);
    }

    /**
     * 低倍率下用降采样层代替全分辨率原图；倍率达到 1.5 及以上时返回 null。
     */
    Bitmap navigationImage(float zoomScale, int imageWidth, int imageHeight) {
        if (zoomScale >= PatternImportTileConstants.ZOOM_TILE_THRESHOLD) {
            return null;
        }
        int longSide = Math.max(imageWidth, imageHeight);
        // For example, a 2000 px long side at zoomScale 0.5 gives a target of 4000. At 0.25 it
        // would be 8000, which is capped to 4096.
        int targetMax = (int) Math.min(
                longSide / zoomScale,
                PatternImportTileConstants.PREVIEW_MAX_SIDE);
        Bitmap best = null;
        // Keeps the first level in list order whose side reaches the target. If none does, the last
        // level is returned.
        for (Level level : levels) {
            if (level.maxSide >= targetMax) {
                best = level.bitmap;
                break;
            }
        }
        if (best != null) {
            return best;
        }
        return levels.get(levels.size() - 1).bitmap;
    }

    private static void validateImageFile(File imageFile) {
        if (imageFile == null || !imageFile.isFile() || imageFile.length() <= 0) {
            throw new IllegalStateException("preview pyramid: image file missing");
        }
    }

    private static Bitmap decodeLevel(File imageFile, int imageWidth, int imageHeight, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(imageWidth, imageHeight, maxSide);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (FileInputStream input = new FileInputStream(imageFile)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            Log.e(TAG, "decodeLevel failed maxSide=" + maxSide
                    + " path=" + imageFile.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Doubles from 1 until the integer-divided long side fits maxSide. For a 5000 px long side and
     * maxSide 1024, the sides 5000, 2500 and 1250 are too large and 625 fits, so 8 is returned. A
     * long side at or under maxSide gives 1.
     */
    private static int sampleSize(int imageWidth, int imageHeight, int maxSide) {
        int longSide = Math.max(imageWidth, imageHeight);
        int size = 1;
        while (longSide / size > maxSide) {
            size *= 2;
        }
        return size;
    }

    private static class Level {
        /**
         * The requested cap, not the decoded size, which can be smaller.
         */
        final int maxSide;
        final Bitmap bitmap;

        Level(int maxSide, Bitmap bitmap) {
            this.maxSide = maxSide;
            this.bitmap = bitmap;
        }
    }
}
