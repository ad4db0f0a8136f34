/*
 * Loads an image from a URI in two passes: a bounds-only decode to read the full dimensions, then
 * a subsampled RGB_565 decode for the preview. load returns null if either pass fails, so a
 * non-null result always carries positive dimensions and a preview. decode reads file: URIs
 * straight from disk when the path is a regular file, and otherwise goes through the content
 * resolver.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class PatternImportImageInfo {
    final Uri uri;
    final int width;
    final int height;
    final Bitmap preview;

    private PatternImportImageInfo(Uri uri, int width, int height, Bitmap preview) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.preview = preview;
    }

    static PatternImportImageInfo load(Context context, Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(context, uri, bounds);
        // A bounds-only decode returns no bitmap, and a failed decode leaves outWidth and
        // outHeight non-positive, so this check is the only sign that the image is unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        Bitmap preview = decodePreview(context, uri, bounds.outWidth, bounds.outHeight);
        if (preview == null) return null;
        return new PatternImportImageInfo(uri, bounds.outWidth, bounds.outHeight, preview);
    }

    private static Bitmap decodePreview(Context context, Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(width, height, 2048);
        // RGB_565 drops alpha and uses 2 bytes per pixel, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return decode(context, uri, options);
    }

    private static int sampleSize(int width, int height, int maxSide) {
        int max = Math.max(width, height);
        int out = 1;
        while (max / out > maxSide) out *= 2;
        return out;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath() == null ? "" : uri.getPath());
            // A file: URI whose path is missing or not a regular file falls through to the content
            // resolver below.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    return BitmapFactory.decodeStream(in, null, options);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
