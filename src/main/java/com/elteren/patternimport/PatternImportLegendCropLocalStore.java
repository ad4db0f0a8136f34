/*
 * Stores legend-crop draft state for each project under app data. A JSON file holds two optional
 * objects, the crop rectangle and the preview overlay layout, and a separate file holds the
 * overlay PNG. Each save reads the whole JSON, replaces only its own key and writes the file back,
 * so the other key is kept as long as the existing file parses. Reads return null when the file or
 * key is absent or the JSON cannot be parsed, and every error is logged rather than thrown.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Local read/write for legend-crop draft state JSON + overlay PNG.
 */
final class PatternImportLegendCropLocalStore {
    private static final String TAG = "PatternImportLegendCropLocal";

    /** Crop rectangle on the image (left/top/right/bottom). */
    static final class ImageCropRect {
        final float left;
        final float top;
        final float right;
        final float bottom;

        ImageCropRect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        ImageCropRect(RectF rect) {
            this(rect.left, rect.top, rect.right, rect.bottom);
        }

        RectF toRectF() {
            return new RectF(left, top, right, bottom);
        }
    }

    static final class PreviewOverlayLayout {
        final float centerXNorm;
        final float centerYNorm;
        final float imageZoom;
        final float imagePanX;
        final float imagePanY;

        PreviewOverlayLayout(
                float centerXNorm, float centerYNorm,
                float imageZoom, float imagePanX, float imagePanY) {
            this.centerXNorm = centerXNorm;
            this.centerYNorm = centerYNorm;
            this.imageZoom = imageZoom;
            this.imagePanX = imagePanX;
            this.imagePanY = imagePanY;
        }
    }

    private PatternImportLegendCropLocalStore() {}

    /**
     * No defaults are given here: a missing coordinate makes optDouble return NaN, which becomes a
     * NaN float in the rectangle.
     */
    static ImageCropRect readImageCropRect(Context context, String projectId) {
        JSONObject root = load(context, projectId);
        if (root == null) {
            return null;
        }
        JSONObject crop = root.optJSONObject("imageCropRect");
        if (crop == null) {
            return null;
        }
        return new ImageCropRect(
                (float) crop.optDouble("left"),
                (float) crop.optDouble("top"),
                (float) crop.optDouble("right"),
                (float) crop.optDouble("bottom"));
    }

    /**
     * Each missing field falls back on its own: centre 0.5 × 0.35, zoom 1.0 and no pan.
     */
    static PreviewOverlayLayout readPreviewOverlay(Context context, String projectId) {
        JSONObject root = load(context, projectId);
        if (root == null) {
            return null;
        }
        JSONObject preview = root.optJSONObject("previewOverlay");
        if (preview == null) {
            return null;
        }
        return new PreviewOverlayLayout(
                (float) preview.optDouble("centerXNorm", 0.5),
                (float) preview.optDouble("centerYNorm", 0.35),
                (float) preview.optDouble("imageZoom", 1.0),
                (float) preview.optDouble("imagePanX", 0.0),
                (float) preview.optDouble("imagePanY", 0.0));
    }

    /**
     * The existing JSON is loaded first so any stored previewOverlay is written back unchanged. A
     * NaN or infinite coordinate makes put throw, and then nothing is written.
     */
    static void saveImageCropRect(Context context, String projectId, RectF rect) {
        JSONObject root = load(context, projectId);
        if (root == null) {
            root = new JSONObject();
        }
        try {
            JSONObject crop = new JSONObject();
            crop.put("left", rect.left);
            crop.put("top", rect.top);
            crop.put("right", rect.right);
            crop.put("bottom", rect.bottom);
            root.put("imageCropRect", crop);
            write(context, projectId, root);
        } catch (Exception e) {
            Log.e(TAG, "saveImageCropRect failed projectId=" + projectId, e);
        }
    }

    /**
     * Same read-modify-write as saveImageCropRect; it keeps any stored imageCropRect and replaces
     * only previewOverlay.
     */
    static void savePreviewOverlay(Context context, String projectId, PreviewOverlayLayout layout) {
        JSONObject root = load(context, projectId);
        if (root == null) {
            root = new JSONObject();
        }
        try {
            JSONObject preview = new JSONObject();
            preview.put("centerXNorm", layout.centerXNorm);
            preview.put("centerYNorm", layout.centerYNorm);
            preview.put("imageZoom", layout.imageZoom);
            preview.put("imagePanX", layout.imagePanX);
            preview.put("imagePanY", layout.imagePanY);
            root.put("previewOverlay", preview);
            write(context, projectId, root);
        } catch (Exception e) {
            Log.e(TAG, "savePreviewOverlay failed projectId=" + projectId, e);
        }
    }

    /**
     * A null or empty id skips the write, while the draft JSON uses the "draft" folder in that
     * case. Any existing overlay file is overwritten.
     */
    static void saveOverlayPng(Context context, String projectId, byte[] overlayPng) {
        if (projectId == null || projectId.isEmpty()) {
            return;
        }
        File out = overlayFile(context, projectId);
        File parent = out.getParentFile();
        // Creates the project folder the first time; if creating it fails, the write is skipped.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "saveOverlayPng mkdir failed dir=" + parent.getAbsolutePath());
            return;
        }
        try {
            Files.write(out.toPath(), overlayPng);
            Log.i(TAG, "saveOverlayPng ok projectId=" + projectId + " bytes=" + overlayPng.length);
        } catch (Exception e) {
            Log.e(TAG, "saveOverlayPng failed projectId=" + projectId, e);
        }
    }

    static Bitmap readOverlayBitmap(Context context, String projectId) {
        if (projectId == null || projectId.isEmpty()) {
            return null;
        }
        File out = overlayFile(context, projectId);
        if (!out.isFile()) {
            return null;
        }
        // First pass reads only the dimensions, without allocating pixels. Unreadable files leave
        // the width and height at -1 and are rejected along with images of 1 pixel or less.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 1 || bounds.outHeight <= 1) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded size equal to the file size divided by the
        // sample size.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = PatternImportLegendBitmapGuard.overlayFileSampleSize(
                bounds.outWidth, bounds.outHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(out.getAbsolutePath(), options);
        // A result of 1 pixel or less is treated as a failure; it is recycled so its memory is
        // freed before returning null.
        if (bitmap == null || bitmap.getWidth() <= 1 || bitmap.getHeight() <= 1) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            Log.e(TAG, "readOverlayBitmap decode failed projectId=" + projectId);
            return null;
        }
        Log.i(TAG, String.format(
                "readOverlayBitmap ok projectId=%s out=%dx%d bytes=%d sample=%d",
                projectId,
                bitmap.getWidth(),
                bitmap.getHeight(),
                out.length(),
                options.inSampleSize));
        return bitmap;
    }

    /**
     * Shared by every read and save; a missing file or a parse failure both give null, which the
     * saves treat as an empty document.
     */
    private static JSONObject load(Context context, String projectId) {
        File file = draftFile(context, projectId);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "load failed projectId=" + projectId, e);
            return null;
        }
    }

    /**
     * Replaces the whole file with the serialised JSON; a failure to create the folder or to write
     * is only logged.
     */
    private static void write(Context context, String projectId, JSONObject root) {
        File file = draftFile(context, projectId);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "write mkdir failed dir=" + parent.getAbsolutePath());
            return;
        }
        try {
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "write failed projectId=" + projectId, e);
        }
    }

    private static File draftFile(Context context, String projectId) {
        return PatternImportAppData.file(context,
                "privalix_projects/drafts/" + safeStem(projectId) + "/legend_crop_local.json");
    }

    private static File overlayFile(Context context, String projectId) {
        return PatternImportAppData.file(context,
                "privalix_projects/drafts/" + safeStem(projectId) + "/legend_crop_overlay.png");
    }

    /**
     * A null or empty id maps to "draft"; otherwise every ".." becomes "_", for example "a..b"
     * becomes "a_b".
     */
    private static String safeStem(String projectId) {
        if (projectId == null || projectId.isEmpty()) {
            return "draft";
        }
        return projectId.replace("..", "_");
    }
}
