/*
 * Decodes a downscaled Bitmap of a stored image for the legend preview. It tries three sources in
 * a fixed order until one yields a bitmap larger than one pixel in each dimension: a sampled
 * BitmapFactory read of the file, then the preview from PatternImportImageInfo, then a full-image
 * decode through the supplied PatternImportRegionDecoder. Each attempt logs its outcome. A missing
 * file, or failure of every attempt, ends in an IllegalStateException, so load returns a usable
 * bitmap or throws and never returns null.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class PatternImportLegendPreviewLoader {
    private static final String TAG = "PatternImportLegendPreview";

    private PatternImportLegendPreviewLoader() {}

    static Bitmap load(
            Context context,
            PatternImportRegionDecoder decoder,
            File imageFile,
            int imageWidth,
            int imageHeight,
            int targetWidth,
            int targetHeight) throws Exception {
        // Precondition: the file must exist as a regular file; null or a directory throws before
        // any decoding.
        if (imageFile == null || !imageFile.isFile()) {
            throw new IllegalStateException("legend preview image file missing");
        }
        Log.i(TAG, String.format(
                "load start path=%s bytes=%d image=%dx%d viewport=%dx%d",
                imageFile.getAbsolutePath(),
                imageFile.length(),
                imageWidth,
                imageHeight,
                targetWidth,
                targetHeight));

        Bitmap bitmap = decodeFromFile(imageFile, imageWidth, imageHeight, targetWidth, targetHeight);
        if (bitmap != null) {
            return bitmap;
        }
        // The later sources are optional: a null context skips the image-info fallback, and a null
        // decoder skips the region fallback.
        if (context != null) {
            bitmap = decodeFromImageInfo(context, imageFile);
            if (bitmap != null) {
                return bitmap;
            }
        }
        if (decoder != null) {
            bitmap = decodeFromRegionDecoder(decoder, imageWidth, imageHeight, targetWidth, targetHeight);
            if (bitmap != null) {
                return bitmap;
            }
        }
        throw new IllegalStateException("legend preview decode failed path=" + imageFile.getAbsolutePath());
    }

    private static Bitmap decodeFromFile(
            File imageFile,
            int imageWidth,
            int imageHeight,
            int targetWidth,
            int targetHeight) {
        // Example: a 4000x3000 image for a 300x200 viewport gives maxSide 1200. Width 4000 needs
        // sample 4 (4000, 2000, 1000), and height 3000 also needs 4 (3000, 1500, 750), so sample
        // is 4.
        int maxSide = previewMaxPixelSide(imageWidth, imageHeight, targetWidth, targetHeight);
        int sample = Math.max(
                sampleForMaxSide(imageWidth, maxSide),
                sampleForMaxSide(imageHeight, maxSide));
        // Samples are tried in this order: the computed sample, then coarser multiples, then any
        // of 1, 2, 4, 8 not yet listed, with duplicates dropped. The example above tries 4, 8, 16,
        // 32, 1, 2. Math.max keeps every sample at 1 or more.
        ArrayList<Integer> samples = new ArrayList<>(4);
        int[] candidates = {sample, sample * 2, sample * 4, sample * 8};
        for (int candidate : candidates) {
            int safeSample = Math.max(1, candidate);
            if (!samples.contains(safeSample)) {
                samples.add(safeSample);
            }
        }
        for (int safeSample : new int[] {1, 2, 4, 8}) {
            if (!samples.contains(safeSample)) {
                samples.add(safeSample);
            }
        }
        for (int safeSample : samples) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = safeSample;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try (InputStream input = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                // A bitmap of one pixel or less in either dimension counts as empty and is
                // recycled before the next sample is tried.
                if (bitmap != null && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
                    Log.i(TAG, String.format(
                            "file stream ok sample=%d size=%dx%d path=%s",
                            safeSample,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            imageFile.getAbsolutePath()));
                    return bitmap;
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception throwable) {
                Log.w(TAG, "file stream failed sample=" + safeSample + " path=" + imageFile.getAbsolutePath(), throwable);
            }
            Log.w(TAG, "file stream empty sample=" + safeSample + " path=" + imageFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Returns the loader's own preview bitmap unchanged, and only when it exceeds one pixel in
     * each dimension.
     */
    private static Bitmap decodeFromImageInfo(Context context, File imageFile) {
        PatternImportImageInfo imageInfo = PatternImportImageInfo.load(context, Uri.fromFile(imageFile));
        if (imageInfo == null || imageInfo.preview == null
                || imageInfo.preview.getWidth() <= 1 || imageInfo.preview.getHeight() <= 1) {
            return null;
        }
        Log.i(TAG, String.format(
                "imageInfo ok size=%dx%d path=%s",
                imageInfo.preview.getWidth(),
                imageInfo.preview.getHeight(),
                imageFile.getAbsolutePath()));
        return imageInfo.preview;
    }

    private static Bitmap decodeFromRegionDecoder(
            PatternImportRegionDecoder decoder,
            int imageWidth,
            int imageHeight,
            int targetWidth,
            int targetHeight) {
        // The sample sizes here come from PatternImportJpegCropMath rather than the local
        // calculation, and the whole image rectangle is decoded at each sample in turn.
        List<Integer> samples = PatternImportJpegCropMath.legendPreviewSampleCandidates(
                imageWidth,
                imageHeight,
                targetWidth,
                targetHeight);
        Rect full = new Rect(0, 0, imageWidth, imageHeight);
        for (int sample : samples) {
            try {
                Bitmap bitmap = decoder.decode(full, sample);
                if (bitmap != null && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
                    Log.i(TAG, String.format(
                            "region decode ok sample=%d size=%dx%d",
                            sample,
                            bitmap.getWidth(),
                            bitmap.getHeight()));
                    return bitmap;
                }
                Log.w(TAG, "region decode empty sample=" + sample);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception throwable) {
                Log.w(TAG, "region decode failed sample=" + sample, throwable);
            }
        }
        return null;
    }

    /**
     * Gives the longest preview side in pixels: four times the larger viewport side (the viewport
     * counted as at least 256), raised to at least 512, capped at the image's longer side, and
     * never below 256. Example: a 300x200 image for a 100x100 viewport gives viewport 256 and
     * desired 1024, capped to 300.
     */
    private static int previewMaxPixelSide(
            int imageWidth,
            int imageHeight,
            int targetWidth,
            int targetHeight) {
        int viewport = Math.max(Math.max(targetWidth, targetHeight), 256);
        float desired = viewport * 4f;
        desired = Math.max(desired, 512f);
        int imageSide = Math.max(imageWidth, imageHeight);
        return Math.max(256, (int) Math.min(desired, (float) imageSide));
    }

    /**
     * Finds the smallest power of two whose integer division keeps side within maxSide; side 4000
     * with maxSide 1200 stops at 4. A side already within maxSide, including zero, gives 1.
     */
    private static int sampleForMaxSide(int side, int maxSide) {
        int sample = 1;
        while (side / sample > maxSide) {
            sample *= 2;
        }
        return sample;
    }
}
