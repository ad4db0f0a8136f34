/*
 * Draws a zoomable, pannable view of the legend crop image. A low-resolution base image fills the
 * visible area; once the on-screen size reaches the preview's resolution, detailed tile slices for
 * the visible region are requested from a viewport loader and drawn on top. The owner sets scale
 * and pan with setViewTransform and brackets gestures with beginInteraction and endInteraction.
 * Tile loading is held back during a gesture and for a debounce delay afterwards. configure starts
 * a new session, so results from an earlier image or loader are dropped.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class PatternImportLegendCropCanvasView extends View {

    private static final String TAG = "PatternImportLegendCrop";

    @Nullable
    private PatternImportImageInfo imageInfo;
    @Nullable
    private PatternImportTileNavigator tileNavigator;
    @Nullable
    private PatternImportTileViewportLoader viewportLoader;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tile bitmaps drawn over the base image, each placed by its pixel rect in image coordinates.
     * The list is replaced by each load result and cleared when a new load starts.
     */
    @NonNull
    private final List<PatternImportTileNavigator.TileSlice> readySlices = new ArrayList<>();
    /**
     * Reused holder for the latest visible pixel rect. Draws that happen before the posted
     * runnable runs overwrite it, so only the newest viewport is scheduled.
     */
    @NonNull
    private final android.graphics.RectF pendingTileViewport = new android.graphics.RectF();
    @NonNull
    private final Runnable debounceRunnable = this::finishDebounce;
    @NonNull
    private final Runnable coalescedInvalidateRunnable = () -> {
        // The flag is cleared before invalidating, so a request made during the coming draw can
        // post again.
        invalidateCoalesced = false;
        invalidate();
    };
    @NonNull
    private final Runnable postedTileScheduleRunnable = () -> {
        tileSchedulePosted = false;
        // Checked again, because a gesture may have started between posting and running.
        if (shouldDeferTileLoad()) {
            return;
        }
        scheduleTilesNow(pendingTileViewport);
    };

    /**
     * Scale is view pixels per image pixel; the pan offsets shift the centered frame in view
     * pixels.
     */
    private float viewScale = 1f;
    private float panOffsetX = 0f;
    private float panOffsetY = 0f;
    private boolean isInteracting;
    private boolean debouncePending;
    private boolean invalidateCoalesced;
    private boolean tileSchedulePosted;
    /**
     * lastViewportKey is the most recently scheduled viewport, inFlightViewportKey the one whose
     * load has not completed, and loadedTileViewportKey the one whose complete result was applied.
     * An empty string means none, since generated keys always contain colons.
     */
    @NonNull
    private String lastViewportKey = "";
    @NonNull
    private String loadedTileViewportKey = "";
    @NonNull
    private String inFlightViewportKey = "";
    /**
     * Incremented by configure; load callbacks compare it to discard results meant for an earlier
     * image.
     */
    private int tileSessionId = 0;

    PatternImportLegendCropCanvasView(@NonNull Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(PatternImportRefineTheme.canvasBackground(context));
    }

    void configure(
        @Nullable PatternImportImageInfo info,
        @Nullable PatternImportTileNavigator navigator
    ) {
        // Releases first, so the old loader is shut down and posted callbacks are removed before
        // the new image is installed.
        releaseInternal();
        // Incremented after the release, so any callback still arriving from the old loader fails
        // the session check in scheduleTilesNow.
        tileSessionId++;
        imageInfo = info;
        tileNavigator = navigator;
        viewportLoader = navigator == null ? null : new PatternImportTileViewportLoader(
            navigator,
            navigator.getTileIndex()
        );
        // A new image starts centered at one image pixel per view pixel.
        viewScale = 1f;
        panOffsetX = 0f;
        panOffsetY = 0f;
        readySlices.clear();
        lastViewportKey = "";
        loadedTileViewportKey = "";
        inFlightViewportKey = "";
        invalidate();
    }

    void release() {
        releaseInternal();
        invalidate();
    }

    float viewScale() {
        return viewScale;
    }

    /**
     * Only stores the transform and posts a coalesced redraw; tiles for the new viewport are
     * requested from onDraw.
     */
    void setViewTransform(float scale, float panX, float panY) {
        viewScale = scale;
        panOffsetX = panX;
        panOffsetY = panY;
        requestCoalescedInvalidate();
    }

    float panOffsetX() {
        return panOffsetX;
    }

    float panOffsetY() {
        return panOffsetY;
    }

    @NonNull
    android.graphics.RectF displayFrame() {
        // Empty until an image is set, the view is wider and taller than 1 pixel, and the scale is
        // positive.
        if (imageInfo == null || getWidth() <= 1 || getHeight() <= 1 || viewScale <= 0f) {
            return new android.graphics.RectF();
        }
        float scaledWidth = imageInfo.width * viewScale;
        float scaledHeight = imageInfo.height * viewScale;
        // The scaled image is centered in the view, then shifted by the pan. For example, a
        // 2000x1000 image at scale 0.5 in a 1000x800 view with no pan gives (0,150,1000,650).
        float left = (getWidth() - scaledWidth) / 2f + panOffsetX;
        float top = (getHeight() - scaledHeight) / 2f + panOffsetY;
        return new android.graphics.RectF(left, top, left + scaledWidth, top + scaledHeight);
    }

    boolean isInteracting() {
        return isInteracting;
    }

    /**
     * Cancels pending loads and forgets the scheduled keys, so after the gesture even an unchanged
     * viewport is requested again.
     */
    void beginInteraction() {
        isInteracting = true;
        debouncePending = false;
        mainHandler.removeCallbacks(debounceRunnable);
        lastViewportKey = "";
        inFlightViewportKey = "";
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
        }
    }

    void endInteraction() {
        isInteracting = false;
        debouncePending = true;
        lastViewportKey = "";
        inFlightViewportKey = "";
        mainHandler.removeCallbacks(debounceRunnable);
        // Tiles stay deferred until finishDebounce runs, so short pauses between gestures start no
        // loads. A new beginInteraction removes this pending runnable.
        mainHandler.postDelayed(debounceRunnable, PatternImportTileConstants.GESTURE_DEBOUNCE_MS);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole view first, so areas outside the image frame show the background color.
        canvas.drawColor(PatternImportRefineTheme.canvasBackground(getContext()));
        if (imageInfo == null) {
            return;
        }
        // Each of these checks stops drawing when the rect is 1 pixel or less across, which also
        // covers an image panned fully off screen.
        android.graphics.RectF displayFrame = displayFrame();
        if (displayFrame.width() <= 1f || displayFrame.height() <= 1f) {
            return;
        }
        android.graphics.RectF screenRect = visibleScreenRect(displayFrame);
        if (screenRect.width() <= 1f || screenRect.height() <= 1f) {
            return;
        }
        android.graphics.RectF visiblePixels = visiblePixelRect(displayFrame);
        if (visiblePixels.width() <= 1f || visiblePixels.height() <= 1f) {
            return;
        }
        canvas.save();
        // Drawing then uses local coordinates whose origin is the top-left of the visible part of
        // the image, sized drawWidth by drawHeight.
        canvas.translate(screenRect.left, screenRect.top);
        float drawWidth = screenRect.width();
        float drawHeight = screenRect.height();
        // The base image is drawn first, so ready tiles paint over it.
        drawBaseImageViewport(canvas, visiblePixels, drawWidth, drawHeight, displayFrame);
        drawReadyTilesViewport(canvas, visiblePixels, drawWidth, drawHeight);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearPostedMainCallbacks();
        releaseInternal();
        super.onDetachedFromWindow();
    }

    /**
     * Leaves tileSessionId unchanged; configure increments it. After this runs, imageInfo is null,
     * so onDraw paints only the background.
     */
    private void releaseInternal() {
        clearPostedMainCallbacks();
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
            // Pending work is cancelled before the loader is shut down and dropped.
            viewportLoader.shutdown();
            viewportLoader = null;
        }
        readySlices.clear();
        tileNavigator = null;
        imageInfo = null;
        lastViewportKey = "";
        loadedTileViewportKey = "";
        inFlightViewportKey = "";
        isInteracting = false;
        debouncePending = false;
    }

    private void clearPostedMainCallbacks() {
        mainHandler.removeCallbacks(debounceRunnable);
        mainHandler.removeCallbacks(coalescedInvalidateRunnable);
        mainHandler.removeCallbacks(postedTileScheduleRunnable);
        invalidateCoalesced = false;
        tileSchedulePosted = false;
    }

    /**
     * Ending the debounce only triggers a redraw. That draw requests tiles if the current zoom
     * calls for them.
     */
    private void finishDebounce() {
        debouncePending = false;
        requestCoalescedInvalidate();
    }

    private void drawBaseImageViewport(
        @NonNull Canvas canvas,
        @NonNull android.graphics.RectF visiblePixels,
        float drawWidth,
        float drawHeight,
        @NonNull android.graphics.RectF displayFrame
    ) {
        if (tileNavigator == null) {
            drawPreviewFallback(canvas, visiblePixels, drawWidth, drawHeight);
            return;
        }
        // Asks the navigator for a base image suited to the current zoom; when it returns none,
        // the crop's preview bitmap is drawn instead.
        float navigationZoom = navigationZoom(displayFrame);
        Bitmap navigation = tileNavigator.navigationImage(navigationZoom, imageInfo.width, imageInfo.height);
        if (navigation == null) {
            drawPreviewFallback(canvas, visiblePixels, drawWidth, drawHeight);
            return;
        }
        // The navigation bitmap can differ in size from the image, so the visible pixel rect is
        // rescaled into its coordinates.
        Rect src = previewSrc(visiblePixels, navigation.getWidth(), navigation.getHeight());
        RectF dst = new RectF(0f, 0f, drawWidth, drawHeight);
        canvas.drawBitmap(navigation, src, dst, null);
    }

    private void drawPreviewFallback(
        @NonNull Canvas canvas,
        @NonNull android.graphics.RectF visiblePixels,
        float drawWidth,
        float drawHeight
    ) {
        if (imageInfo.preview == null) {
            return;
        }
        Rect src = previewSrc(visiblePixels, imageInfo.preview.getWidth(), imageInfo.preview.getHeight());
        RectF dst = new RectF(0f, 0f, drawWidth, drawHeight);
        canvas.drawBitmap(imageInfo.preview, src, dst, null);
    }

    private void drawReadyTilesViewport(
        @NonNull Canvas canvas,
        @NonNull android.graphics.RectF visiblePixels,
        float drawWidth,
        float drawHeight
    ) {
        // Below the preview's resolution, no tiles are drawn or requested and the base image is
        // shown alone.
        if (!shouldUseHdTiles()) {
            return;
        }
        // Converts image pixels to local draw units. For example, 1000 visible pixels drawn across
        // 500 view pixels gives 0.5, so a slice at pixel x 1200 with visible left 1000 lands at x
        // 100.
        float scaleX = drawWidth / visiblePixels.width();
        float scaleY = drawHeight / visiblePixels.height();
        RectF drawBounds = new RectF(0f, 0f, drawWidth, drawHeight);
        for (PatternImportTileNavigator.TileSlice slice : readySlices) {
            RectF dstRect = new RectF(
                (slice.pixelRect.left - visiblePixels.left) * scaleX,
                (slice.pixelRect.top - visiblePixels.top) * scaleY,
                (slice.pixelRect.right - visiblePixels.left) * scaleX,
                (slice.pixelRect.bottom - visiblePixels.top) * scaleY
            );
            // Slices lying wholly outside the visible area are skipped.
            if (!RectF.intersects(dstRect, drawBounds)) {
                continue;
            }
            canvas.drawBitmap(slice.bitmap, null, dstRect, null);
        }
        // The request is made from the draw that used this viewport, but it is posted rather than
        // run during drawing.
        requestTileSchedule(visiblePixels);
    }

    private void requestTileSchedule(@NonNull android.graphics.RectF visiblePixels) {
        if (shouldDeferTileLoad()) {
            return;
        }
        pendingTileViewport.set(visiblePixels);
        // At most one schedule runnable is pending at a time; later draws only update
        // pendingTileViewport.
        if (tileSchedulePosted) {
            return;
        }
        tileSchedulePosted = true;
        mainHandler.post(postedTileScheduleRunnable);
    }

    private void scheduleTilesNow(@NonNull android.graphics.RectF visiblePixels) {
        if (shouldDeferTileLoad() || viewportLoader == null || visiblePixels.width() <= 0f || visiblePixels.height() <= 0f) {
            return;
        }
        String key = viewportKey(visiblePixels);
        // Skips a viewport that was already scheduled or is still loading, so redraws of an
        // unchanged view start no new load.
        if (key.equals(lastViewportKey) || key.equals(inFlightViewportKey)) {
            return;
        }
        lastViewportKey = key;
        inFlightViewportKey = key;
        // Captured so that, when results arrive, the callback can tell whether configure or
        // release has replaced the session or loader since.
        final int scheduledSession = tileSessionId;
        final PatternImportTileViewportLoader scheduledLoader = viewportLoader;
        // Old slices are cleared before the new load, so the base image shows alone until the
        // first result arrives.
        readySlices.clear();
        requestCoalescedInvalidate();

        scheduledLoader.load(visiblePixels, (slices, complete) -> {
            if (complete) {
                inFlightViewportKey = "";
            }
            // Ignore results from a previous configuration or a replaced loader.
            if (scheduledSession != tileSessionId || scheduledLoader != viewportLoader) {
                return;
            }
            // An empty partial result is ignored quietly. An empty complete result is logged as an
            // error and leaves the current slices in place.
            if (slices.isEmpty()) {
                if (complete) {
                    Log.e(TAG, "tile load zero slices key=" + key);
                }
                return;
            }
            // A complete result is dropped if its viewport no longer matches the current one;
            // partial results are shown regardless.
            if (complete && !key.equals(currentViewportKey())) {
                return;
            }
            // A partial result keeps the previous loaded key, while a complete result records its
            // own key.
            applyLoadedTiles(
                slices,
                complete ? key : loadedTileViewportKey
            );
            requestCoalescedInvalidate();
        });
    }

    private void applyLoadedTiles(
        @NonNull List<PatternImportTileNavigator.TileSlice> slices,
        @NonNull String loadedViewportKey
    ) {
        // The slice list is replaced by the latest result, not merged with earlier ones.
        readySlices.clear();
        readySlices.addAll(slices);
        if (!loadedViewportKey.isEmpty()) {
            loadedTileViewportKey = loadedViewportKey;
        }
    }

    /**
     * Collapses any number of redraw requests made before the posted runnable runs into one
     * invalidate.
     */
    private void requestCoalescedInvalidate() {
        if (invalidateCoalesced) {
            return;
        }
        invalidateCoalesced = true;
        mainHandler.post(coalescedInvalidateRunnable);
    }

    @NonNull
    private String currentViewportKey() {
        return viewportKey(visiblePixelRect(displayFrame()));
    }

    private boolean shouldUseHdTiles() {
        if (imageInfo == null) {
            return false;
        }
        float imageLongEdge = (float) Math.max(imageInfo.width, imageInfo.height);
        // The preview size is capped at the image's own long edge, so a small image is compared
        // against its full size.
        float previewLongEdge = Math.min(PatternImportTileConstants.PREVIEW_MAX_SIDE, imageLongEdge);
        if (previewLongEdge <= 0f) {
            return false;
        }
        android.graphics.RectF displayFrame = displayFrame();
        if (displayFrame.width() <= 0f) {
            return false;
        }
        // This equals viewScale times the long edge, i.e. the image's long edge in view pixels.
        // For example, a 4000-pixel long edge at scale 0.5 gives 2000, which is compared against
        // min(PREVIEW_MAX_SIDE, 4000).
        float visibleLongEdge = (displayFrame.width() / (float) imageInfo.width) * imageLongEdge;
        return visibleLongEdge / previewLongEdge >= 1f;
    }

    private float navigationZoom(@NonNull android.graphics.RectF displayFrame) {
        float fitZoom = displayFrame.width() / (float) imageInfo.width;
        float ppsp = pixelsPerScreenPoint(displayFrame);
        // fitZoom equals viewScale, and ppsp is image pixels per view pixel. The larger of the two
        // is taken and capped at 1.485. For example, scale 0.5 with 2000 visible pixels across a
        // 1000-pixel-wide view gives max(0.5, 2), capped to 1.485.
        return Math.min(Math.max(fitZoom, ppsp), 1.485f);
    }

    private float pixelsPerScreenPoint(@NonNull android.graphics.RectF displayFrame) {
        android.graphics.RectF visiblePixels = visiblePixelRect(displayFrame);
        if (getWidth() <= 0 || visiblePixels.width() <= 0f) {
            return 0f;
        }
        return visiblePixels.width() / getWidth();
    }

    @NonNull
    private Rect previewSrc(
        @NonNull android.graphics.RectF visiblePixels,
        int previewWidth,
        int previewHeight
    ) {
        float scaleX = (float) previewWidth / (float) imageInfo.width;
        float scaleY = (float) previewHeight / (float) imageInfo.height;
        // The result is rounded and clamped to the bitmap bounds. For example, a 500x250 preview
        // of a 2000x1000 image scales by 0.25, turning visible pixels (400,200,1200,600) into
        // (100,50,300,150).
        return new Rect(
            Math.max(0, Math.round(visiblePixels.left * scaleX)),
            Math.max(0, Math.round(visiblePixels.top * scaleY)),
            Math.min(previewWidth, Math.round(visiblePixels.right * scaleX)),
            Math.min(previewHeight, Math.round(visiblePixels.bottom * scaleY))
        );
    }

    @NonNull
    private android.graphics.RectF visiblePixelRect(@NonNull android.graphics.RectF displayFrame) {
        android.graphics.RectF visibleScreen = visibleScreenRect(displayFrame);
        if (visibleScreen.width() <= 0f || visibleScreen.height() <= 0f) {
            return new android.graphics.RectF();
        }
        // Inverts the display scale, so screen offsets from the frame's corner become image
        // pixels. With the frame from displayFrame's example, the visible screen area maps to
        // (0,0,2000,1000).
        float scaleX = imageInfo.width / displayFrame.width();
        float scaleY = imageInfo.height / displayFrame.height();
        return new android.graphics.RectF(
            (visibleScreen.left - displayFrame.left) * scaleX,
            (visibleScreen.top - displayFrame.top) * scaleY,
            (visibleScreen.right - displayFrame.left) * scaleX,
            (visibleScreen.bottom - displayFrame.top) * scaleY
        );
    }

    @NonNull
    private android.graphics.RectF visibleScreenRect(@NonNull android.graphics.RectF displayFrame) {
        android.graphics.RectF canvas = new android.graphics.RectF(0f, 0f, getWidth(), getHeight());
        // RectF.intersect shrinks canvas to the overlap, or returns false when there is none, in
        // which case an empty rect is returned.
        if (!canvas.intersect(displayFrame)) {
            return new android.graphics.RectF();
        }
        return canvas;
    }

    private boolean shouldDeferTileLoad() {
        // True during a gesture and until the debounce delay after it has elapsed.
        return isInteracting || debouncePending;
    }

    @NonNull
    private String viewportKey(@NonNull android.graphics.RectF visiblePixels) {
        // Truncates to whole pixels and the scale to thousandths, so sub-pixel pan changes keep
        // the same key. For example, left 10.7, top 5.2 and size 800.9x600.4 at scale 1.2345 gives
        // 10:5:800:600:1234.
        return (int) visiblePixels.left + ":" + (int) visiblePixels.top + ":"
            + (int) visiblePixels.width() + ":" + (int) visiblePixels.height() + ":"
            + (int) (viewScale * 1000f);
    }
}
