/*
 * Interactive Android view that shows an image and lets the user drag the two corners of a
 * rectangular selection kept in image pixel coordinates, and pinch-zoom and pan the picture.
 * Drawing maps image pixels to view space through imageFrame, which is the fitted base frame
 * scaled by zoomScale and shifted by the content offset, and touch handling maps back through
 * viewToPixel. When zoom is at or above the tile threshold and no gesture or debounce is pending,
 * it asks a viewport loader for tiles covering the visible pixel region and draws the returned
 * slices over a navigation image. setImageInfo must be called before anything is drawn or handled,
 * and each selection change is reported to the listener as a copy.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class PatternImportCoordinateView extends View {
    /**
     * Receives the selection in image pixels after each change; the rectangle passed is a new
     * copy, so editing it does not move the view's selection.
     */
    interface Listener {
        void onSelectionChanged(RectF selection);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tile bitmaps from the latest viewport load, each with its pixel rectangle; replaced as a
     * whole on each load result and emptied when a gesture starts or the image changes.
     */
    private final List<PatternImportTileNavigator.TileSlice> readySlices = new ArrayList<>();
    private Listener listener;
    private PatternImportImageInfo imageInfo;
    private PatternImportTileNavigator tileNavigator;
    private PatternImportTileViewportLoader viewportLoader;
    /**
     * Selection in image pixel coordinates; clamp keeps left in [0, width-1] and right in [left+1,
     * width], and likewise vertically, so it never has zero size. Null until setImageInfo.
     */
    private RectF selection;
    /**
     * Chooses which corner a CORNER drag moves: true for left/top, false for right/bottom.
     */
    private boolean draggingTopLeft = true;
    /**
     * Multiplier over the fit-to-view scale, kept between 1 and MAX_ZOOM_SCALE by applyPinch.
     */
    private float zoomScale = 1f;
    private float panStartX;
    private float panStartY;
    /**
     * View-pixel shift of the image frame from its centred position; forced to 0 on any axis where
     * the zoomed image fits inside the padded view.
     */
    private float contentOffsetX;
    private float contentOffsetY;
    private float panStartOffsetX;
    private float panStartOffsetY;
    private PanMode panMode = PanMode.NONE;
    /**
     * Key of the last region requested from the loader, so an unchanged viewport does not trigger
     * another load; set back to empty to force the next zoomed draw to request again.
     */
    private String lastViewportKey = "";
    /**
     * True during a content pan or pinch; together with debouncePending it suppresses tile drawing
     * and loading until the gesture has ended and the debounce delay has passed.
     */
    private boolean isInteracting;
    private boolean debouncePending;
    /**
     * Held in a field so removeCallbacks cancels exactly the instance that was posted.
     */
    private final Runnable debounceRunnable = this::finishDebounce;

    PatternImportCoordinateView(Context context) {
        super(context);
        setBackgroundColor(0xFF111827);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Resets all view state for a new image: the old loader's pending work is cancelled, a new
     * loader is built only when a navigator is given, the selection covers the whole image, zoom
     * and pan return to identity, and the key and slices are cleared so tiles load afresh.
     * imageInfo is dereferenced for its size, so it must be non-null.
     */
    void setImageInfo(PatternImportImageInfo imageInfo, PatternImportTileNavigator tileNavigator) {
        this.imageInfo = imageInfo;
        this.tileNavigator = tileNavigator;
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
        }
        viewportLoader = tileNavigator == null ? null : new PatternImportTileViewportLoader(
                tileNavigator, tileNavigator.getTileIndex());
        selection = new RectF(0, 0, imageInfo.width, imageInfo.height);
        zoomScale = 1f;
        contentOffsetX = 0f;
        contentOffsetY = 0f;
        lastViewportKey = "";
        readySlices.clear();
        notifyChange();
        invalidate();
    }

    /**
     * Moves one corner by a pixel delta (start picks left/top, otherwise right/bottom) and then
     * clamps; e.g. nudging the end by (-5, 0) with right at 100 gives right 95, as long as that
     * stays above left. Ignored until an image is set.
     */
    void nudge(boolean start, float dx, float dy) {
        if (selection == null) {
            return;
        }
        if (start) {
            selection.left += dx;
            selection.top += dy;
        } else {
            selection.right += dx;
            selection.bottom += dy;
        }
        clamp();
        notifyChange();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageInfo == null) {
            return;
        }
        // The offset is re-clamped on each draw because the view size or zoom may have changed
        // since it was last set.
        clampContentOffset();
        RectF frame = imageFrame();
        // Layer order matters: base image first, tiles over it, and the selection outline last so
        // it stays visible on top.
        drawBaseImage(canvas, frame);
        drawReadyTiles(canvas, frame);
        drawSelection(canvas, viewRect(selection));
    }

    /**
     * Always consumes the event. The scale detector sees every event first; with two or more
     * pointers, single-finger panning is skipped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageInfo == null || selection == null) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // A second finger landing during a corner drag ends that drag, so the pinch does not
            // also move the corner.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && panMode == PanMode.CORNER) {
                panMode = PanMode.NONE;
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                panStartX = event.getX(remaining);
                panStartY = event.getY(remaining);
                panStartOffsetX = contentOffsetX;
                panStartOffsetY = contentOffsetY;
            }
            return true;
        }
        handlePan(event);
        return true;
    }

    /**
     * Without a navigator the preview bitmap is stretched into the frame; otherwise the navigator
     * supplies an image for the current zoom capped at 1.485, and nothing is drawn if it returns
     * null.
     */
    private void drawBaseImage(Canvas canvas, RectF frame) {
        if (tileNavigator == null) {
            canvas.drawBitmap(imageInfo.preview, null, frame, null);
            return;
        }
        float sample = Math.min(zoomScale, 1.485f);
        Bitmap navigation = tileNavigator.navigationImage(sample, imageInfo.width, imageInfo.height);
        if (navigation != null) {
            canvas.drawBitmap(navigation, null, frame, null);
        }
    }

    /**
     * Tiles are drawn only at or above ZOOM_TILE_THRESHOLD and outside gestures or the debounce;
     * each slice's pixel rectangle is mapped into view space. It then requests a new load if the
     * viewport changed, so tile loading is driven from onDraw.
     */
    private void drawReadyTiles(Canvas canvas, RectF frame) {
        if (zoomScale < PatternImportTileConstants.ZOOM_TILE_THRESHOLD || shouldDeferTileLoad()) {
            return;
        }
        for (PatternImportTileNavigator.TileSlice slice : readySlices) {
            canvas.drawBitmap(slice.bitmap, null, viewRect(slice.pixelRect), null);
        }
        scheduleTileLoadIfNeeded(frame);
    }

    /**
     * The key is stored before loading, so repeated draws of the same viewport while a load is in
     * flight do not restart it. The callback replaces readySlices with whatever slices it
     * receives, whatever the complete flag says, and redraws.
     */
    private void scheduleTileLoadIfNeeded(RectF frame) {
        if (viewportLoader == null || shouldDeferTileLoad()) {
            return;
        }
        RectF visible = visiblePixelRect(frame);
        String key = viewportKey(visible);
        if (key.equals(lastViewportKey)) {
            return;
        }
        lastViewportKey = key;
        viewportLoader.load(visible, (slices, complete) -> {
            readySlices.clear();
            readySlices.addAll(slices);
            invalidate();
        });
    }

    /**
     * Intersects the view bounds with the image frame and scales the overlap back to image pixels;
     * e.g. a 2000 px wide image drawn 4000 view px wide at frame.left -1000 in a 1000 px view
     * gives an x range of 500 to 1000.
     */
    private RectF visiblePixelRect(RectF frame) {
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        visible.intersect(frame);
        if (visible.width() <= 0 || visible.height() <= 0) {
            return new RectF();
        }
        float scaleX = imageInfo.width / frame.width();
        float scaleY = imageInfo.height / frame.height();
        return new RectF(
                (visible.left - frame.left) * scaleX,
                (visible.top - frame.top) * scaleY,
                (visible.right - frame.left) * scaleX,
                (visible.bottom - frame.top) * scaleY
        );
    }

    /**
     * Outline plus filled circles at top-left and bottom-right, the two corners that can be
     * dragged.
     */
    private void drawSelection(Canvas canvas, RectF rect) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xFF6366F1);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(rect.left, rect.top, 12f, paint);
        canvas.drawCircle(rect.right, rect.bottom, 12f, paint);
    }

    /**
     * Single-pointer gesture handling. On down, a touch inside the selection and within 24 px of a
     * corner starts a corner drag; otherwise a zoomed, oversized image starts a content pan;
     * otherwise nothing happens. The corner check comes first, so handles take priority over
     * panning.
     */
    private void handlePan(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isNearCorner(x, y)) {
                    panMode = PanMode.CORNER;
                    draggingTopLeft = nearestTopLeft(x, y);
                } else if (canPanContent()) {
                    panMode = PanMode.CONTENT;
                    panStartOffsetX = contentOffsetX;
                    panStartOffsetY = contentOffsetY;
                    panStartX = x;
                    panStartY = y;
                    beginInteraction();
                } else {
                    panMode = PanMode.NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (panMode == PanMode.CORNER) {
                    dragTo(x, y);
                } else if (panMode == PanMode.CONTENT) {
                    dragContent(e);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only content pans started an interaction, so only they schedule the debounce
                // that re-enables tiles.
                if (panMode == PanMode.CONTENT) {
                    endInteraction();
                }
                panMode = PanMode.NONE;
                break;
        }
    }

    /**
     * The offset is the start offset plus finger travel since down; e.g. start offset -100 with
     * the finger moving from 300 to 250 gives -150 before clamping.
     */
    private void dragContent(MotionEvent e) {
        contentOffsetX = panStartOffsetX + e.getX() - panStartX;
        contentOffsetY = panStartOffsetY + e.getY() - panStartY;
        clampContentOffset();
        invalidate();
    }

    /**
     * Ties go to the top-left corner.
     */
    private boolean nearestTopLeft(float x, float y) {
        RectF rect = viewRect(selection);
        return dist(x, y, rect.left, rect.top) <= dist(x, y, rect.right, rect.bottom);
    }

    /**
     * Puts the chosen corner at the finger's rounded image pixel, then clamps; dragging top-left
     * past bottom-right pushes right/bottom to left+1 instead of swapping corners.
     */
    private void dragTo(float x, float y) {
        float[] pixel = pixelPoint(x, y);
        if (draggingTopLeft) {
            selection.left = pixel[0];
            selection.top = pixel[1];
        } else {
            selection.right = pixel[0];
            selection.bottom = pixel[1];
        }
        clamp();
        notifyChange();
        invalidate();
    }

    private RectF imageFrame() {
        RectF frame = baseImageFrame();
        frame.offset(contentOffsetX, contentOffsetY);
        return frame;
    }

    /**
     * Fits the image into the view less 8 px padding keeping aspect ratio, scales by zoomScale and
     * centres it; e.g. a 1000x500 image in a 516x516 view gives baseScale 0.5 and a 500x250 frame
     * at (8, 133), and at zoom 2 left becomes -242.
     */
    private RectF baseImageFrame() {
        float padding = 8f;
        float targetWidth = getWidth() - padding * 2;
        float targetHeight = getHeight() - padding * 2;
        float baseScale = Math.min(targetWidth / imageInfo.width, targetHeight / imageInfo.height);
        float width = imageInfo.width * baseScale * zoomScale;
        float height = imageInfo.height * baseScale * zoomScale;
        float left = padding + (targetWidth - width) / 2f;
        float top = padding + (targetHeight - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Maps a pixel-space rectangle into view space using the current frame's origin and scale; the
     * inverse of viewToPixel.
     */
    private RectF viewRect(RectF pixelRect) {
        RectF frame = imageFrame();
        float scaleX = frame.width() / imageInfo.width;
        float scaleY = frame.height() / imageInfo.height;
        return new RectF(
                frame.left + pixelRect.left * scaleX,
                frame.top + pixelRect.top * scaleY,
                frame.left + pixelRect.right * scaleX,
                frame.top + pixelRect.bottom * scaleY
        );
    }

    private RectF viewRect(Rect rect) {
        return viewRect(new RectF(rect));
    }

    /**
     * Rounds to whole pixels so selection edges land on pixel boundaries.
     */
    private float[] pixelPoint(float x, float y) {
        float[] point = viewToPixel(x, y);
        return new float[]{Math.round(point[0]), Math.round(point[1])};
    }

    /**
     * Left/top are clamped first because the lower bound for right/bottom depends on them.
     */
    private void clamp() {
        selection.left = bound(selection.left, 0, imageInfo.width - 1);
        selection.top = bound(selection.top, 0, imageInfo.height - 1);
        selection.right = bound(selection.right, selection.left + 1, imageInfo.width);
        selection.bottom = bound(selection.bottom, selection.top + 1, imageInfo.height);
    }

    /**
     * Per axis, an image no larger than the padded viewport stays centred; a larger one may shift
     * only until its edge meets the viewport edge. E.g. base left -242 and right 758 in viewport
     * 8..508 allows offsets from -250 to 250.
     */
    private void clampContentOffset() {
        RectF base = baseImageFrame();
        RectF viewport = new RectF(8f, 8f, getWidth() - 8f, getHeight() - 8f);
        if (base.width() <= viewport.width()) {
            contentOffsetX = 0;
        } else {
            contentOffsetX = bound(contentOffsetX, viewport.right - base.right, viewport.left - base.left);
        }
        if (base.height() <= viewport.height()) {
            contentOffsetY = 0;
        } else {
            contentOffsetY = bound(contentOffsetY, viewport.bottom - base.bottom, viewport.top - base.top);
        }
    }

    /**
     * Panning needs zoom above 1 (with a small tolerance) and a frame wider or taller than the
     * view less padding.
     */
    private boolean canPanContent() {
        return zoomScale > 1.01f && (imageFrame().width() > getWidth() - 16f
                || imageFrame().height() > getHeight() - 16f);
    }

    /**
     * A hit counts only inside the selection rectangle and within 24 view px of one of the drawn
     * corners.
     */
    private boolean isNearCorner(float x, float y) {
        RectF rect = viewRect(selection);
        return rect.contains(x, y) && (dist(x, y, rect.left, rect.top) <= 24f
                || dist(x, y, rect.right, rect.bottom) <= 24f);
    }

    private boolean shouldDeferTileLoad() {
        return isInteracting || debouncePending;
    }

    /**
     * Keeps the image pixel under the pinch focus fixed: it records that pixel before changing
     * zoom, then solves for the offset that puts it back under the focus in the new base frame. At
     * minimum zoom the offset is simply reset.
     */
    private void applyPinch(float focusX, float focusY, float scaleFactor) {
        float[] focusPixel = viewToPixel(focusX, focusY);
        zoomScale = bound(zoomScale * scaleFactor, 1f, PatternImportTileConstants.MAX_ZOOM_SCALE);
        if (zoomScale <= 1f) {
            contentOffsetX = 0;
            contentOffsetY = 0;
            return;
        }
        RectF base = baseImageFrame();
        float scaleX = base.width() / imageInfo.width;
        float scaleY = base.height() / imageInfo.height;
        contentOffsetX = focusX - base.left - focusPixel[0] * scaleX;
        contentOffsetY = focusY - base.top - focusPixel[1] * scaleY;
        clampContentOffset();
    }

    /**
     * Unrounded inverse of viewRect; returns (0, 0) when the frame has no positive size, which
     * avoids dividing by zero.
     */
    private float[] viewToPixel(float x, float y) {
        RectF frame = imageFrame();
        if (frame.width() <= 0 || frame.height() <= 0) {
            return new float[]{0, 0};
        }
        return new float[]{
                (x - frame.left) / frame.width() * imageInfo.width,
                (y - frame.top) / frame.height() * imageInfo.height
        };
    }

    /**
     * Starts a gesture: cancels any pending debounce, drops shown tiles and pending loads, and
     * clears the key so a fresh load follows once tiles are allowed again.
     */
    private void beginInteraction() {
        isInteracting = true;
        debouncePending = false;
        mainHandler.removeCallbacks(debounceRunnable);
        lastViewportKey = "";
        readySlices.clear();
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
        }
    }

    /**
     * Ends a gesture but keeps tiles deferred for GESTURE_DEBOUNCE_MS; any earlier posted run is
     * removed first, so only the latest end schedules finishDebounce.
     */
    private void endInteraction() {
        isInteracting = false;
        debouncePending = true;
        lastViewportKey = "";
        mainHandler.removeCallbacks(debounceRunnable);
        mainHandler.postDelayed(debounceRunnable, PatternImportTileConstants.GESTURE_DEBOUNCE_MS);
    }

    /**
     * Clearing the deferral and redrawing lets onDraw request tiles for the settled viewport.
     */
    private void finishDebounce() {
        debouncePending = false;
        invalidate();
    }

    /**
     * Truncated integer bounds plus zoom in thousandths, so sub-pixel moves or zoom changes under
     * 0.001 reuse the previous load; e.g. left 512.7, top 80.2, 400x300 at zoom 2.5 gives
     * 512:80:400:300:2500.
     */
    private String viewportKey(RectF visible) {
        return ((int) visible.left) + ":" + ((int) visible.top) + ":" + ((int) visible.width())
                + ":" + ((int) visible.height()) + ":" + (int) (zoomScale * 1000);
    }

    private float bound(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    /**
     * Sends a copy of the selection, only when both a listener and a selection exist.
     */
    private void notifyChange() {
        if (listener != null && selection != null) {
            listener.onSelectionChanged(new RectF(selection));
        }
    }

    /**
     * NONE ignores moves, CORNER moves a selection corner, CONTENT pans the zoomed image.
     */
    private enum PanMode {
        NONE,
        CORNER,
        CONTENT
    }

    /**
     * Begin and end mark the interaction that defers tiles; each scale step zooms about the focus
     * point and redraws.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            beginInteraction();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyPinch(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            endInteraction();
        }
    }
}
