/*
 * Produces the preview bitmap for a project's legend crop: a cached overlay bitmap when the local
 * store has one, otherwise a subsampled region decode of the stored or default crop rectangle.
 * load is the entry point and returns null when inputs are missing, the crop is too small or
 * decoding fails.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

final class PatternImportLegendDefaultCropPreview {
    private static final String TAG = "PatternImportLegendDefaultCrop";

    private PatternImportLegendDefaultCropPreview() {}

    static Bitmap load(Context appContext, PatternImportRefineContext context) {
        // Without a decoder or a positive image size nothing can be decoded, so null is returned
        // before any store access.
        if (appContext == null || context == null || context.regionDecoder == null
                || context.imageWidth <= 0 || context.imageHeight <= 0) {
            return null;
        }
        if (!context.projectId.isEmpty()) {
            Bitmap cached = PatternImportLegendCropLocalStore.readOverlayBitmap(
                    appContext, context.projectId);
            if (cached != null) {
                return PatternImportLegendBitmapGuard.ensureCanvasSafe(cached);
            }
        }
        RectF crop = resolveCropRect(appContext, context);
        // Crops of 8 px or less in either dimension are rejected.
        if (crop == null || crop.width() <= 8f || crop.height() <= 8f) {
            return null;
        }
        return decodeCrop(context, crop);
    }

    private static RectF resolveCropRect(Context appContext, PatternImportRefineContext context) {
        // A stored rectangle for the project wins; an empty project id skips the store and uses
        // the default selection.
        if (!context.projectId.isEmpty()) {
            PatternImportLegendCropLocalStore.ImageCropRect stored =
                    PatternImportLegendCropLocalStore.readImageCropRect(
                            appContext, context.projectId);
            if (stored != null) {
                return stored.toRectF();
            }
        }
        return PatternImportLegendCropDefaultSelection.rect(
                context.selection,
                context.imageWidth,
                context.imageHeight,
                context.imageWidth,
                context.imageHeight);
    }

    private static Bitmap decodeCrop(PatternImportRefineContext context, RectF crop) {
        // Rounded crop edges are clamped to the image bounds before decoding.
        Rect region = new Rect(
                Math.max(0, Math.round(crop.left)),
                Math.max(0, Math.round(crop.top)),
                Math.min(context.imageWidth, Math.round(crop.right)),
                Math.min(context.imageHeight, Math.round(crop.bottom)));
        // Subsample factor is chosen from the region size by the guard's UI preview rule.
        int sample = PatternImportLegendBitmapGuard.uiPreviewSampleSize(
                region.width(), region.height());
        try {
            Bitmap decoded = context.regionDecoder.decode(region, sample);
            // Only results larger than 1 px on both sides are kept; a smaller bitmap is recycled
            // and null returned, and any exception is logged and also yields null.
            if (decoded != null && decoded.getWidth() > 1 && decoded.getHeight() > 1) {
                Log.i(TAG, String.format(
                        "overlay region decode ok authorized=ui-preview-subsample sample=%d "
                                + "crop=%s out=%dx%d",
                        sample, region, decoded.getWidth(), decoded.getHeight()));
                return PatternImportLegendBitmapGuard.ensureCanvasSafe(decoded);
            }
            if (decoded != null) {
                decoded.recycle();
            }
            Log.e(TAG, "overlay region decode empty crop=" + region + " sample=" + sample);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "overlay region decode failed crop=" + region, e);
            return null;
        }
    }
}
