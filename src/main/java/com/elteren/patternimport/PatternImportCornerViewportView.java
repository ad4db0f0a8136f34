/*
 * Shows a whole image inside a zoomable, pannable viewport and lets the user move one corner of a
 * selection rectangle, the top-left or the bottom-right depending on the mode. The corner is drawn
 * as a full-view crosshair with a joint handle and a diagonal pin. Dragging the joint, pin or
 * either line edits the selection in image pixels through mutate, which clamps it and notifies the
 * listener. One-finger drags elsewhere pan the viewport, and a separate pinch gesture zooms it;
 * both pause tile loading until a debounce delay after the gesture ends. apply must be called
 * first: until then nothing is drawn and touches are swallowed, and the first viewport is placed
 * once the view has a size.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/** Dual-axis crosshair viewport with a two-line hint pin. */
class PatternImportCornerViewportView extends View {
    /**
     * Called from mutate after each clamped edit of the selection. It is not called by
     * updateSelection or apply.
     */
    interface Listener {
        void onSelectionChanged();
    }

    /**
     * Picks which selection corner this view edits. The mode fixes the anchor point, the pin
     * direction and where the anchor first lands on screen.
     */
    enum Mode {
        TOP_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Records which part of the crosshair was hit at ACTION_DOWN. VERTICAL changes only x,
     * HORIZONTAL changes only y, and CORNER changes both.
     */
    private enum DragAxis {
        NONE,
        VERTICAL,
        HORIZONTAL,
        CORNER
    }

    /**
     * Set on each ACTION_DOWN. CROSSHAIR sends moves to applyDrag. VIEWPORT lets the gesture
     * detector's onScroll pan the image.
     */
    private enum PanMode {
        NONE,
        CROSSHAIR,
        VIEWPORT
    }

    /** 引导框内容区 inset；当前设 0 表示不内缩。 */
    private static final float CONTENT_INSET = 0f;
    /** 初始锚点进入屏幕三分线（top-left=1/3，bottom-right=2/3）。 */
    private static final float INITIAL_CORNER_ANCHOR_FRACTION = 1f / 3f;
    /** 缩放下限。 */
    private static final float MIN_VIEW_SCALE = 0.01f;
    /** 初始缩放。 */
    private static final float INITIAL_VIEW_SCALE = 0.5f;
    /**
     * Both lines are drawn inside the pin head. Only the top line is measured when fitting the
     * font size.
     */
    private static final String PIN_HINT_LINE_TOP = "按我";
    private static final String PIN_HINT_LINE_BOTTOM = "拖动";

    /**
     * Shared by every draw step, so each step sets its own style, colour and stroke before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The loader callback replaces this list as a whole. Slices are redrawn each frame at their
     * image rectangles, so they follow pan and zoom until they are replaced or apply clears them.
     */
    private final List<PatternImportTileNavigator.TileSlice> readySlices = new ArrayList<>();

    private final Mode mode;
    private Listener listener;
    private PatternImportImageInfo imageInfo;
    private PatternImportTileNavigator tileNavigator;
    private PatternImportTileViewportLoader viewportLoader;
    /**
     * Selection in image pixel coordinates. It is always replaced by a copy, so callers'
     * rectangles are never edited.
     */
    private RectF selection = new RectF();
    /**
     * Nullable column and row counts. A null, zero or negative value in either one hides the grid
     * preview.
     */
    private Integer gridCols;
    private Integer gridRows;
    /**
     * Increased by each apply. Tile callbacks captured under an older value are dropped.
     */
    private int tileSessionId = 0;
    private DragAxis dragAxis = DragAxis.NONE;
    private PanMode panMode = PanMode.NONE;
    private final PatternImportSpanPinchGesture spanPinch;
    private final GestureDetector gestureDetector;
    /**
     * Key of the last tile request sent. Resetting it to empty forces the next scheduleTiles call
     * to send a request even when the window has not changed.
     */
    private String lastViewportKey = "";
    private String loadedTileViewportKey = "";
    /**
     * isInteracting is true during a pan or pinch. debouncePending is true for the delay after
     * one. Either flag defers tile loading.
     */
    private boolean isInteracting;
    private boolean viewportPanActive;
    private boolean needsInitialViewport = false;
    private boolean debouncePending;
    /**
     * Kept as one instance so that removeCallbacks can cancel an earlier post before a new one is
     * made.
     */
    private final Runnable debounceRunnable = this::finishDebounce;

    /**
     * viewScale multiplies the image's pixel size to get its on-screen size, so 1 means one image
     * pixel per view pixel. The offsets move the scaled frame's centre away from the centre of the
     * unscaled frame, in view pixels.
     */
    private float viewScale = 1f;
    private float offsetX = CONTENT_INSET;
    private float offsetY = CONTENT_INSET;

    // pin 参数从 XML 读（资源见 values/dimens.xml）
    private float pinStemLength;      // 杆长（pin 头相对锚点的屏幕偏移）
    private float pinHeadRadius;      // 圆半径（视觉）
    private float pinHitRadius;       // 点击命中半径（更宽，方便手指点）
    private float pinJointRadius;     // 关节点视觉半径
    private float pinJointHitRadius;  // 关节点命中半径
    private float pinJointStroke;     // 关节点 halo 描边粗细
    private float crosshairWidth;     // 主/副轴线粗细
    private float gridPreviewInnerStroke; // 网格预览内部线粗细
    private float pinHintInnerInset;  // 文字不超出圆的内缩量
    private float pinStemStroke;      // pin 杆描边粗细
    private float pinHeadStroke;      // pin 头描边粗细
    private float crosshairHitHalf;   // 轴线命中半径
    private float pinHintTextMax;     // 文字字号上限
    private float pinHintTextMin;     // 文字字号下限

    // 双指缩放起始状态（以起始基线计算，保证焦点世界点稳定）
    private float pinchStartFocusX;
    private float pinchStartFocusY;
    private float pinchStartScale;
    private float pinchStartOffsetX;
    private float pinchStartOffsetY;

    /**
     * Pin metrics are read before anything draws. The pinch helper is built before the gesture
     * detector so that onScroll can ask whether a pinch is active.
     */
    PatternImportCornerViewportView(Context context, Mode mode) {
        super(context);
        this.mode = mode;
        resolvePinMetrics(context);
        applyThemeAppearance();
        spanPinch =
                new PatternImportSpanPinchGesture(
                        new PatternImportSpanPinchGesture.Callback() {
                            @Override
                            public float pinchViewScale() {
                                // Gives the pinch gesture the current scale.
                                return viewScale;
                            }

                            @Override
                            public void pinchBegin(float focusX, float focusY) {
                                // A second finger cancels any crosshair drag or pan that is under
                                // way, then stores the baseline that applyPinchAbsolute scales
                                // from.
                                panMode = PanMode.NONE;
                                dragAxis = DragAxis.NONE;
                                pinchStartOffsetX = offsetX;
                                pinchStartOffsetY = offsetY;
                                pinchStartScale = viewScale;
                                pinchStartFocusX = focusX;
                                pinchStartFocusY = focusY;
                                beginInteraction();
                            }

                            @Override
                            public void pinchUpdate(float focusX, float focusY, float spanScale) {
                                // spanScale is used as the new absolute scale, not as a factor to
                                // multiply.
                                applyPinchAbsolute(focusX, focusY, spanScale);
                            }

                            @Override
                            public void pinchEnd() {
                                endInteraction();
                            }

                            @Override
                            public void requestInvalidate() {
                                invalidate();
                            }
                        });
        // 仅启用拖动/平移；缩放全部走 spanPinch。
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what makes GestureDetector go on to report scrolls for
                // this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scrolling only pans when the touch began away from every handle, and never while
                // a pinch is active.
                if (panMode != PanMode.VIEWPORT || spanPinch.isPinching()) {
                    return false;
                }
                // The first scroll of a gesture pauses tile loading. A tap that never scrolls
                // leaves the loader alone.
                if (!viewportPanActive) {
                    viewportPanActive = true;
                    beginInteraction();
                }
                // GestureDetector reports distance as previous minus current, so subtracting it
                // moves the image with the finger.
                offsetX -= dx;
                offsetY -= dy;
                invalidate();
                return true;
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void applyThemeAppearance() {
        PatternImportRefineTheme.applyCornerViewportStyle(this, getContext());
    }

    void apply(PatternImportImageInfo info, PatternImportTileNavigator navigator, RectF selection) {
        // The session id is raised before the old loader is cancelled and shut down, so any late
        // callback from the old loader fails its check in scheduleTiles.
        tileSessionId++;
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
            viewportLoader.shutdown();
        }
        mainHandler.removeCallbacks(debounceRunnable);
        imageInfo = info;
        tileNavigator = navigator;
        viewportLoader =
                navigator == null
                        ? null
                        : new PatternImportTileViewportLoader(navigator, navigator.getTileIndex());
        // Scale and offsets go back to defaults here. The corner is focused later, once the view
        // has a width and height (see ensureInitialViewportLayout and onSizeChanged).
        this.selection = new RectF(selection);
        this.viewScale = INITIAL_VIEW_SCALE;
        this.offsetX = CONTENT_INSET;
        this.offsetY = CONTENT_INSET;
        this.needsInitialViewport = true;
        this.readySlices.clear();
        lastViewportKey = "";
        loadedTileViewportKey = "";
        isInteracting = false;
        debouncePending = false;
        invalidate();
    }

    /** 视图已有尺寸时立即套用初始视口。 */
    void ensureInitialViewportLayout() {
        if (!needsInitialViewport) return;
        if (getWidth() <= 0 || getHeight() <= 0) return;
        if (resetViewportToCornerFocus()) {
            needsInitialViewport = false;
            invalidate();
        }
    }

    /**
     * Replaces the selection without clamping it and without notifying the listener.
     */
    void updateSelection(RectF selection) {
        this.selection = new RectF(selection);
        invalidate();
    }

    void updateGridPreview(Integer cols, Integer rows) {
        this.gridCols = cols;
        this.gridRows = rows;
        invalidate();
    }

    /**
     * Returns a copy so callers cannot change the selection behind mutate.
     */
    RectF currentSelection() {
        return new RectF(selection);
    }

    /**
     * Moves the vertical line (the x edge of this corner) by dx image pixels. Going through mutate
     * clamps the result and notifies the listener. imageInfo must already be set, because clamp
     * reads it.
     */
    void nudgeVertical(float dx) {
        mutate(rect -> {
            if (mode == Mode.TOP_LEFT) {
                setTopLeftCorner(rect, rect.left + dx, null);
            } else {
                setBottomRightCorner(rect, rect.right + dx, null);
            }
        });
    }

    /**
     * Moves the horizontal line (the y edge of this corner) by dy image pixels. It follows the
     * same path and has the same precondition as nudgeVertical.
     */
    void nudgeHorizontal(float dy) {
        mutate(rect -> {
            if (mode == Mode.TOP_LEFT) {
                setTopLeftCorner(rect, null, rect.top + dy);
            } else {
                setBottomRightCorner(rect, null, rect.bottom + dy);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Covers the case where apply ran before layout: the first real size places the initial
        // viewport.
        if (needsInitialViewport && w > 0 && h > 0 && resetViewportToCornerFocus()) {
            needsInitialViewport = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageInfo == null) {
            return;
        }
        RectF pixelWindow = pixelWindow();
        RectF frame = pixelFrame(pixelWindow);
        drawBaseImage(canvas, frame, pixelWindow);
        drawReadyTiles(canvas, frame, pixelWindow);
        drawGridPreview(canvas, frame, pixelWindow);
        drawCrosshairs(canvas, frame, pixelWindow);
        drawPinOverlay(canvas, frame, pixelWindow);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending debounce post and the tile loader so neither one acts on a view that
        // has left the window.
        mainHandler.removeCallbacks(debounceRunnable);
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
            viewportLoader.shutdown();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed until apply provides an image.
        if (imageInfo == null) {
            return true;
        }
        // Runs before the pinch check, so ancestors are locked even for events that the pinch
        // consumes.
        updateParentScrollLock(event);
        // While the pinch consumes an event, the detector and the drag logic below do not see it.
        if (spanPinch.onTouchEvent(event)) {
            return true;
        }
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 优先判断内圈抓手
                dragAxis = hitAxis(x, y);
                if (dragAxis != DragAxis.CORNER) cornerDragFromJoint = false;
                if (dragAxis != DragAxis.NONE) {
                    panMode = PanMode.CROSSHAIR;
                } else {
                    panMode = PanMode.VIEWPORT;
                }
                viewportPanActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panMode == PanMode.CROSSHAIR && dragAxis != DragAxis.NONE) {
                    applyDrag(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a pan that actually scrolled calls endInteraction. Crosshair drags never
                // start an interaction, so they do not pause tiles.
                if (panMode == PanMode.VIEWPORT && viewportPanActive) {
                    endInteraction();
                }
                dragAxis = DragAxis.NONE;
                cornerDragFromJoint = false;
                panMode = PanMode.NONE;
                viewportPanActive = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Puts the edited corner at one third of the view (top-left) or two thirds (bottom-right) at
     * the initial scale. Example: a 900×1200 view, a 3000×2000 image, TOP_LEFT, and a corner at
     * (600,400). The base centre is (1500,1000) and the target is (300,400). offsetX =
     * 300−1500−(600−1500)·0.5 = −750, and offsetY = 400−1000−(400−1000)·0.5 = −300. The frame's
     * left edge is then at 0 and its top at 200, so the corner draws at (300,400).
     */
    private boolean resetViewportToCornerFocus() {
        if (imageInfo == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        RectF pixelWindow = pixelWindow();
        RectF base = basePixelFrame(pixelWindow);
        if (base.width() <= 0 || base.height() <= 0) {
            return false;
        }
        viewScale = INITIAL_VIEW_SCALE;
        float anchorPx = mode == Mode.TOP_LEFT ? selection.left : selection.right;
        float anchorPy = mode == Mode.TOP_LEFT ? selection.top : selection.bottom;
        float anchorLx = localX(anchorPx, base, pixelWindow);
        float anchorLy = localY(anchorPy, base, pixelWindow);
        float targetX = mode == Mode.TOP_LEFT
                ? getWidth() * INITIAL_CORNER_ANCHOR_FRACTION
                : getWidth() * (1f - INITIAL_CORNER_ANCHOR_FRACTION);
        float targetY = mode == Mode.TOP_LEFT
                ? getHeight() * INITIAL_CORNER_ANCHOR_FRACTION
                : getHeight() * (1f - INITIAL_CORNER_ANCHOR_FRACTION);
        // anchor 新位置 = baseCenter + offset + (anchorL - baseCenter) * scale = target
        offsetX = targetX - base.centerX() - (anchorLx - base.centerX()) * viewScale;
        offsetY = targetY - base.centerY() - (anchorLy - base.centerY()) * viewScale;
        return true;
    }

    /**
     * True only when a CORNER drag started on the joint. applyDrag then uses the finger position
     * as it is, without removing the pin offset.
     */
    private boolean cornerDragFromJoint = false;

    /** spanScale 决定缩放，不累乘；pinchStart 基线起算 → 不抖。 */
    private void applyPinchAbsolute(float rawFocusX, float rawFocusY, float spanScale) {
        // Clamped to MIN_VIEW_SCALE. Without an image or a size, only the scale is stored, with no
        // offset correction.
        float newScale = Math.max(spanScale, MIN_VIEW_SCALE);
        if (imageInfo == null || getWidth() <= 0 || getHeight() <= 0) {
            viewScale = newScale;
            return;
        }
        RectF base = basePixelFrame(pixelWindow());
        // The offset ratio is taken against the scale at pinch start, matching the snapshot
        // offsets and focus, so the point under the first focus follows the moving focus.
        float ratio = newScale / pinchStartScale;
        offsetX = PatternImportPinchViewportMath.centerOffset(
                rawFocusX, base.centerX(), pinchStartFocusX, pinchStartOffsetX, ratio);
        offsetY = PatternImportPinchViewportMath.centerOffset(
                rawFocusY, base.centerY(), pinchStartFocusY, pinchStartOffsetY, ratio);
        viewScale = newScale;
    }

    /**
     * Zooms about a view point. Example: base centre 1500, offset −750 (frame centre 750), anchor
     * 300, scale going from 0.5 to 1. newOff = 300−1500−(300−750)·2 = −300, so image x 600 stays
     * under view x 300 both before and after.
     */
    private void zoomAt(float anchorX, float anchorY, float newScale) {
        float oldScale = viewScale;
        newScale = Math.max(newScale, MIN_VIEW_SCALE);
        RectF pixelWindow = pixelWindow();
        RectF base = basePixelFrame(pixelWindow);
        float curCenterX = base.centerX() + offsetX;
        float curCenterY = base.centerY() + offsetY;
        float newOffX = anchorX - base.centerX() - (anchorX - curCenterX) * (newScale / oldScale);
        float newOffY = anchorY - base.centerY() - (anchorY - curCenterY) * (newScale / oldScale);
        offsetX = newOffX;
        offsetY = newOffY;
        viewScale = newScale;
    }

    private void drawBaseImage(Canvas canvas, RectF frame, RectF pixelWindow) {
        // Without a navigator, or when it returns no image, the low-resolution preview is
        // stretched over the frame.
        if (tileNavigator == null) {
            canvas.drawBitmap(imageInfo.preview, previewSrc(pixelWindow), frame, null);
            return;
        }
        float pixelsPerScreenPoint = pixelsPerScreenPoint(frame, pixelWindow);
        // Chooses the navigation image detail level from the view scale and from how many image
        // pixels each screen pixel covers.
        float cornerViewScale = cornerNavigationZoom(viewScale, pixelsPerScreenPoint);
        Bitmap nav = tileNavigator.navigationImage(cornerViewScale, imageInfo.width, imageInfo.height);
        if (nav == null) {
            canvas.drawBitmap(imageInfo.preview, previewSrc(pixelWindow), frame, null);
            return;
        }
        // The source rectangle is mapped into the navigation bitmap's own size, which may differ
        // from the preview's.
        canvas.drawBitmap(nav, previewSrc(pixelWindow, nav.getWidth(), nav.getHeight()), frame, null);
    }

    private Rect previewSrc(RectF pixelWindow) {
        return previewSrc(pixelWindow, imageInfo.preview.getWidth(), imageInfo.preview.getHeight());
    }

    /**
     * Maps the image-pixel window into a bitmap of a different size and clamps the result to the
     * bitmap's bounds. Example: a 1000-wide bitmap for a 3000-wide image gives scaleX 1/3, so
     * window x 0..3000 becomes source x 0..1000.
     */
    private Rect previewSrc(RectF pixelWindow, int bitmapW, int bitmapH) {
        float scaleX = bitmapW / (float) imageInfo.width;
        float scaleY = bitmapH / (float) imageInfo.height;
        return new Rect(
                Math.max(0, Math.round(pixelWindow.left * scaleX)),
                Math.max(0, Math.round(pixelWindow.top * scaleY)),
                Math.min(bitmapW, Math.round(pixelWindow.right * scaleX)),
                Math.min(bitmapH, Math.round(pixelWindow.bottom * scaleY)));
    }

    private void drawReadyTiles(Canvas canvas, RectF frame, RectF pixelWindow) {
        // Tiles are skipped entirely while the preview still has enough detail at the current
        // scale.
        if (!shouldUseHdTiles()) {
            return;
        }
        // Only the part of the image that is actually on screen is requested.
        RectF visibleWindow = visiblePixelWindow(frame, pixelWindow);
        if (visibleWindow.width() <= 0 || visibleWindow.height() <= 0) {
            return;
        }
        // Slices already loaded are drawn even while loading is deferred, so the last detail stays
        // visible during a gesture.
        for (PatternImportTileNavigator.TileSlice slice : readySlices) {
            canvas.drawBitmap(
                    slice.bitmap,
                    null,
                    localRect(new RectF(slice.pixelRect), frame, pixelWindow),
                    null);
        }
        if (shouldDeferTileLoad()) {
            return;
        }
        scheduleTiles(visibleWindow);
    }

    private void scheduleTiles(RectF pixelWindow) {
        // Also checked inside, because drawReadyTiles is not the only possible caller.
        if (shouldDeferTileLoad()) {
            return;
        }
        if (viewportLoader == null || pixelWindow.width() <= 0 || pixelWindow.height() <= 0) {
            return;
        }
        String key = viewportKey(pixelWindow);
        // The same window at the same quantised scale sends nothing new. The key is cleared at the
        // start and end of each interaction.
        if (key.equals(lastViewportKey)) {
            return;
        }
        lastViewportKey = key;
        // The session id and loader are captured so the callback can tell whether apply has
        // swapped them since the request was made.
        int expectedTileSessionId = tileSessionId;
        PatternImportTileViewportLoader expectedLoader = viewportLoader;
        // The callback may run more than once for one request. Each run replaces the slice list,
        // records the key and redraws.
        viewportLoader.load(pixelWindow, (slices, finalLoad) -> {
            if (expectedTileSessionId != tileSessionId || expectedLoader != viewportLoader) {
                return;
            }
            readySlices.clear();
            readySlices.addAll(slices);
            loadedTileViewportKey = key;
            invalidate();
        });
    }

    private boolean shouldDeferTileLoad() {
        return isInteracting || debouncePending;
    }

    /**
     * Stops ancestors from taking the gesture for their own scrolling from the first finger down
     * until the last finger lifts or the gesture is cancelled.
     */
    private void updateParentScrollLock(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                setParentScrollLocked(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setParentScrollLocked(false);
                break;
            default:
                break;
        }
    }

    private void setParentScrollLocked(boolean locked) {
        // Walks every ancestor up to the root, not just the direct parent.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            parent.requestDisallowInterceptTouchEvent(locked);
        }
    }

    /**
     * Clears any debounce still waiting, so a new gesture that starts during the delay keeps tiles
     * paused without a gap.
     */
    private void beginInteraction() {
        isInteracting = true;
        debouncePending = false;
        mainHandler.removeCallbacks(debounceRunnable);
        lastViewportKey = "";
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
        }
    }

    /**
     * The delayed finishDebounce redraws the view, and that redraw reaches drawReadyTiles, which
     * finally schedules a load for the resting viewport.
     */
    private void endInteraction() {
        isInteracting = false;
        debouncePending = true;
        lastViewportKey = "";
        mainHandler.removeCallbacks(debounceRunnable);
        mainHandler.postDelayed(debounceRunnable, PatternImportTileConstants.GESTURE_DEBOUNCE_MS);
    }

    private void finishDebounce() {
        debouncePending = false;
        invalidate();
    }

    /**
     * Image pixels covered by one view pixel across the visible width. Example: 1800 visible image
     * pixels over a 900-pixel-wide view give 2. Returns 0 when the frame is off screen.
     */
    private float pixelsPerScreenPoint(RectF frame, RectF pixelWindow) {
        RectF visibleWindow = visiblePixelWindow(frame, pixelWindow);
        float viewportW = getWidth() - CONTENT_INSET;
        if (viewportW <= 0) viewportW = getWidth();
        if (visibleWindow.width() <= 0 || viewportW <= 0) {
            return 0f;
        }
        return visibleWindow.width() / viewportW;
    }

    /**
     * The preview's long side is the image's long side capped at PREVIEW_MAX_SIDE. quality =
     * viewScale·longSide/previewLongSide. When the image fits under the cap, tiles start at scale
     * 1. When the image is four times the cap, they start at scale 0.25.
     */
    private boolean shouldUseHdTiles() {
        float longSide = Math.max(imageInfo.width, imageInfo.height);
        float previewLongSide = Math.min(PatternImportTileConstants.PREVIEW_MAX_SIDE, longSide);
        if (previewLongSide <= 0f) {
            return false;
        }
        float quality = viewScale * longSide / previewLongSide;
        return quality >= 1f;
    }

    /** 导航图缩放：取视图缩放与每屏幕点像素数的较大者，并设上限。 */
    private float cornerNavigationZoom(float viewportViewScale, float pixelsPerScreenPoint) {
        float desired = Math.max(viewportViewScale, pixelsPerScreenPoint);
        return Math.min(desired, 1.485f);
    }

    private interface Mutator {
        void apply(RectF rect);
    }

    /**
     * Edits the live selection in place, then clamps it, notifies the listener and redraws.
     * imageInfo must be set.
     */
    private void mutate(Mutator mutator) {
        mutator.apply(selection);
        clamp();
        if (listener != null) {
            listener.onSelectionChanged();
        }
        invalidate();
    }

    /**
     * left and top are clamped first, and right and bottom are then kept at least one pixel past
     * them, so the selection is never empty. Example: with width 3000, a left edge dragged to 3500
     * becomes 2999 and pushes right to 3000. A right edge dragged left of left ends at left+1.
     */
    private void clamp() {
        selection.left = bound(selection.left, 0, imageInfo.width - 1);
        selection.top = bound(selection.top, 0, imageInfo.height - 1);
        selection.right = bound(selection.right, selection.left + 1, imageInfo.width);
        selection.bottom = bound(selection.bottom, selection.top + 1, imageInfo.height);
    }

    /**
     * The whole image is the pixel window, whatever the zoom. Panning and zooming act only on the
     * frame.
     */
    private RectF pixelWindow() {
        return new RectF(0, 0, imageInfo.width, imageInfo.height);
    }

    /**
     * The image at scale 1: one view pixel per image pixel, set in by CONTENT_INSET.
     */
    private RectF basePixelFrame(RectF pixelWindow) {
        float w = pixelWindow.width();
        float h = pixelWindow.height();
        return new RectF(CONTENT_INSET, CONTENT_INSET,
                CONTENT_INSET + w, CONTENT_INSET + h);
    }

    /**
     * Scales the base frame about its own centre by viewScale, then moves it by the offsets. This
     * is the same model that the offset formulas elsewhere solve.
     */
    private RectF pixelFrame(RectF pixelWindow) {
        RectF base = basePixelFrame(pixelWindow);
        float w = base.width() * viewScale;
        float h = base.height() * viewScale;
        float cx = base.centerX() + offsetX;
        float cy = base.centerY() + offsetY;
        return new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    // ── 辅助坐标转换 ──

    private RectF localRect(RectF pixel, RectF frame, RectF pixelWindow) {
        float sx = frame.width() / pixelWindow.width();
        float sy = frame.height() / pixelWindow.height();
        return new RectF(
                frame.left + (pixel.left - pixelWindow.left) * sx,
                frame.top + (pixel.top - pixelWindow.top) * sy,
                frame.left + (pixel.right - pixelWindow.left) * sx,
                frame.top + (pixel.bottom - pixelWindow.top) * sy);
    }

    private RectF visiblePixelWindow(RectF frame, RectF pixelWindow) {
        // intersect trims visible to the part of the frame inside the view. The result is then
        // mapped back to image pixels. An empty rectangle means the image is entirely off screen.
        RectF visible = new RectF(CONTENT_INSET, CONTENT_INSET,
                CONTENT_INSET + getWidth() - CONTENT_INSET, CONTENT_INSET + getHeight() - CONTENT_INSET);
        if (!visible.intersect(frame)) {
            return new RectF();
        }
        float sx = pixelWindow.width() / frame.width();
        float sy = pixelWindow.height() / frame.height();
        return new RectF(
                pixelWindow.left + (visible.left - frame.left) * sx,
                pixelWindow.top + (visible.top - frame.top) * sy,
                pixelWindow.left + (visible.right - frame.left) * sx,
                pixelWindow.top + (visible.bottom - frame.top) * sy);
    }

    /**
     * Image x to view x. Together with localY, this is the inverse of the conversion in applyDrag.
     */
    private float localX(float pixelX, RectF frame, RectF pixelWindow) {
        return frame.left + (pixelX - pixelWindow.left) / pixelWindow.width() * frame.width();
    }

    private float localY(float pixelY, RectF frame, RectF pixelWindow) {
        return frame.top + (pixelY - pixelWindow.top) / pixelWindow.height() * frame.height();
    }

    /** 简化的 viewport key：用整数化的 rect + 缩放粗档（不含 x/y 小抖动）。 */
    private String viewportKey(RectF rect) {
        // Edges are truncated to whole pixels and the scale is kept to thousandths (0.5 becomes
        // 500), so sub-pixel jitter does not trigger a new load.
        int scaleQuant = (int) (viewScale * 1000f);
        return (int) rect.left + ":" + (int) rect.top + ":"
                + (int) rect.width() + ":" + (int) rect.height()
                + ":" + scaleQuant;
    }

    /**
     * Math.max is applied last, so when low exceeds high the result is low.
     */
    private float bound(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private float dist(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.hypot(dx, dy);
    }

    // ── 绘制 ──

    /** 选区内的网格预览线（行列数有效时才画）。 */
    private void drawGridPreview(Canvas canvas, RectF frame, RectF pixelWindow) {
        // Draws cols+1 vertical and rows+1 horizontal lines, which include the selection's own
        // borders, using positions from PatternImportGridGeometry.
        if (gridCols == null || gridRows == null || gridCols <= 0 || gridRows <= 0) {
            return;
        }
        float topLy = localY(selection.top, frame, pixelWindow);
        float bottomLy = localY(selection.bottom, frame, pixelWindow);
        float leftLx = localX(selection.left, frame, pixelWindow);
        float rightLx = localX(selection.right, frame, pixelWindow);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridPreviewInnerStroke);
        paint.setColor(PatternImportRefineTheme.primaryAlpha(getContext(), 0.55f));
        for (int col = 0; col <= gridCols; col++) {
            float lineLx = localX(PatternImportGridGeometry.lineX(selection, col, gridCols), frame, pixelWindow);
            canvas.drawLine(lineLx, topLy, lineLx, bottomLy, paint);
        }
        for (int row = 0; row <= gridRows; row++) {
            float lineLy = localY(PatternImportGridGeometry.lineY(selection, row, gridRows), frame, pixelWindow);
            canvas.drawLine(leftLx, lineLy, rightLx, lineLy, paint);
        }
    }

    private void drawCrosshairs(Canvas canvas, RectF frame, RectF pixelWindow) {
        // Both lines cross the whole view, not just the image, so the corner's row and column are
        // visible even outside the frame.
        float anchorLx = localX(mode == Mode.TOP_LEFT ? selection.left : selection.right, frame, pixelWindow);
        float anchorLy = localY(mode == Mode.TOP_LEFT ? selection.top : selection.bottom, frame, pixelWindow);
        // 竖线（主色）—— 跨视图高度
        int primary = PatternImportRefineTheme.primary(getContext());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(crosshairWidth);
        paint.setColor(primary);
        canvas.drawLine(anchorLx, 0f, anchorLx, getHeight(), paint);
        // 横线（副，半透）—— 跨视图宽度
        paint.setColor(PatternImportRefineTheme.primaryAlpha(getContext(), 0.85f));
        canvas.drawLine(0f, anchorLy, getWidth(), anchorLy, paint);
        // 中心点抓手（白底描圈，让竖线/横线交叉处始终可见 / 可触达）
        drawJointHandle(canvas, anchorLx, anchorLy);
    }

    /** 关节点抓手：白实心 + 描边，叠在竖线/横线交叉处。是固定 view px 大小的内圈抓手点。 */
    private void drawJointHandle(Canvas canvas, float cx, float cy) {
        // Sizes are in fixed view pixels and do not change with zoom. A translucent dark disc
        // slightly larger than the halo sits under the white fill. The paint is left in FILL
        // style.
        float haloRadius = pinJointRadius + pinJointStroke * 0.6f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, haloRadius + 2f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, pinJointRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pinJointStroke);
        paint.setColor(0xFF334155);
        canvas.drawCircle(cx, cy, pinJointRadius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPinOverlay(Canvas canvas, RectF frame, RectF pixelWindow) {
        float anchorLx = localX(mode == Mode.TOP_LEFT ? selection.left : selection.right, frame, pixelWindow);
        float anchorLy = localY(mode == Mode.TOP_LEFT ? selection.top : selection.bottom, frame, pixelWindow);
        // The pin head sits a fixed screen distance away from the anchor, diagonally toward the
        // inside of the selection.
        float[] offset = screenPinOffset();
        float ex = anchorLx + offset[0];
        float ey = anchorLy + offset[1];

        int primary = PatternImportRefineTheme.primary(getContext());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pinStemStroke);
        paint.setColor(primary);
        canvas.drawLine(anchorLx, anchorLy, ex, ey, paint);

        paint.setStyle(Paint.Style.FILL);
        // 圆填充主色，白色描圈保证可见
        paint.setColor(primary);
        canvas.drawCircle(ex, ey, pinHeadRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pinHeadStroke);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(ex, ey, pinHeadRadius, paint);

        // 圆内两行文字：自适应字号 + 居中
        drawPinHint(canvas, ex, ey);
    }

    /** 两行提示文字，clip 到圆内，居中自适应字号。 */
    private void drawPinHint(Canvas canvas, float cx, float cy) {
        // save and restore limit the circular clip to the hint text, so later drawing is not
        // clipped.
        float innerRadius = pinHeadRadius - pinHintInnerInset;
        canvas.save();
        Path ring = new Path();
        ring.addCircle(cx, cy, innerRadius, Path.Direction.CW);
        canvas.clipPath(ring);
        drawPinHintText(canvas, cx, cy, innerRadius);
        canvas.restore();
    }

    /** 水平铺两行：按我 / 拖动。宽不超圆内径，行高不超内径一半。 */
    private void drawPinHintText(Canvas canvas, float cx, float cy, float innerRadius) {
        float innerD = innerRadius * 2f;
        float maxWidth = innerD;
        float maxHeight = innerD * 0.5f;
        // Only the top line decides the size. If no size between min and max fits, a 4-pixel font
        // is used instead.
        float fontSize = fitPinHintFontSize(maxWidth, maxHeight, PIN_HINT_LINE_TOP);
        if (fontSize <= 0f) fontSize = 4f;
        drawPinHintTwoLines(canvas, cx, cy, fontSize);
        // Sets alignment back to LEFT after the centred text.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawPinHintTwoLines(Canvas canvas, float cx, float cy, float fontSize) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        Paint.FontMetrics m = paint.getFontMetrics();
        float gap = 1f;
        // ascent is negative, so subtracting it from the block's top edge gives the first
        // baseline. The two lines and a 1-pixel gap are centred vertically on cy.
        float lineHeight = m.descent - m.ascent;
        float totalHeight = 2f * lineHeight + gap;
        float firstBaseline = cy - totalHeight / 2f - m.ascent;
        canvas.drawText(PIN_HINT_LINE_TOP, cx, firstBaseline, paint);
        canvas.drawText(PIN_HINT_LINE_BOTTOM, cx, firstBaseline + lineHeight + gap, paint);
    }

    /** 线性递减自适应字号：从 max 开始，每 0.5 sp 步进，测宽 ≤ maxWidth 且高 ≤ maxHeight 停；< min 返回 -1。 */
    private float fitPinHintFontSize(float maxWidth, float maxHeight, String refLabel) {
        // One step is half a scaled pixel turned into pixels with scaledDensity, so the steps
        // follow the user's font scale. The paint keeps the last size tried.
        float densityScale = getResources().getDisplayMetrics().scaledDensity;
        float step = 0.5f * densityScale;
        for (float fontSize = pinHintTextMax; fontSize >= pinHintTextMin; fontSize -= step) {
            paint.setTextSize(fontSize);
            float textWidth = paint.measureText(refLabel);
            if (textWidth > maxWidth) continue;
            Paint.FontMetrics m = paint.getFontMetrics();
            float textHeight = m.descent - m.ascent;
            if (textHeight > maxHeight) continue;
            return fontSize;
        }
        return -1f;
    }

    // ── 命中检测 + 拖动 ──

    private DragAxis hitAxis(float x, float y) {
        // Tests in priority order: joint, pin head, vertical line, horizontal line. Near the
        // crossing but outside the joint radius, the vertical line wins.
        RectF pixelWindow = pixelWindow();
        RectF frame = pixelFrame(pixelWindow);
        float anchorLx = localX(mode == Mode.TOP_LEFT ? selection.left : selection.right, frame, pixelWindow);
        float anchorLy = localY(mode == Mode.TOP_LEFT ? selection.top : selection.bottom, frame, pixelWindow);
        float[] offset = screenPinOffset();
        float ex = anchorLx + offset[0];
        float ey = anchorLy + offset[1];

        // 关节点优先：命中关节点时直接移动角点（不扣 pin 偏移），只在关节点命中半径内生效。
        float dJoint = dist(x, y, anchorLx, anchorLy);
        // A hit on the joint drags the anchor directly, with no pin offset.
        if (dJoint <= pinJointHitRadius) {
            cornerDragFromJoint = true;
            return DragAxis.CORNER;
        }
        if (dist(x, y, ex, ey) <= pinHitRadius) {
            cornerDragFromJoint = false;
            return DragAxis.CORNER;
        }
        if (Math.abs(x - anchorLx) <= crosshairHitHalf) return DragAxis.VERTICAL;
        if (Math.abs(y - anchorLy) <= crosshairHitHalf) return DragAxis.HORIZONTAL;
        return DragAxis.NONE;
    }

    /**
     * Works out the target point in view pixels and converts it to image pixels with the inverse
     * of localX and localY, then changes the selection through mutate.
     */
    private void applyDrag(float x, float y) {
        RectF pixelWindow = pixelWindow();
        RectF frame = pixelFrame(pixelWindow);
        float targetX = x;
        float targetY = y;
        // CORNER + pin = 杆视觉偏移 → 手指扣掉杆偏移方向；CORNER + joint = 整体移动 → 不消除（targetX/targetY 直接用）
        if (dragAxis == DragAxis.CORNER && !cornerDragFromJoint) {
            float[] offset = screenPinOffset();
            targetX -= offset[0];
            targetY -= offset[1];
        }
        // targetX/targetY 已是消除 pin 偏移后的纯手指位置，转 pixel 给 applyCornerDrag。
        float pixelX = pixelWindow.left + (targetX - frame.left) / frame.width() * pixelWindow.width();
        float pixelY = pixelWindow.top + (targetY - frame.top) / frame.height() * pixelWindow.height();
        mutate(rect -> applyCornerDrag(rect, dragAxis, pixelX, pixelY));
    }

    /** pin 在 view 里相对 anchor 的屏幕偏移。杆方向跟 mode 走：
     *  TOP_LEFT → 选区在 anchor 右下 → 杆朝右下（+L、+L）
     *  BOTTOM_RIGHT → 选区在 anchor 左上 → 杆朝左上（-L、-L）
     *  坐标系独立于图片缩放/平移。 */
    private float[] screenPinOffset() {
        if (mode == Mode.TOP_LEFT) {
            return new float[]{ pinStemLength, pinStemLength };
        }
        return new float[]{ -pinStemLength, -pinStemLength };
    }

    /** 从 dimens.xml 读 pin 各项尺寸（视觉半径/线宽/命中区）。 */
    private void resolvePinMetrics(Context context) {
        Resources r = context.getResources();
        pinStemLength = r.getDimension(R.dimen.pattern_import_pin_stem_length);
        pinHeadRadius = r.getDimension(R.dimen.pattern_import_pin_head_radius);
        pinHitRadius = r.getDimension(R.dimen.pattern_import_pin_hit_radius);
        pinJointRadius = r.getDimension(R.dimen.pattern_import_pin_joint_radius);
        pinJointHitRadius = r.getDimension(R.dimen.pattern_import_pin_joint_hit_radius);
        pinJointStroke = r.getDimension(R.dimen.pattern_import_pin_joint_stroke);
        crosshairWidth = r.getDimension(R.dimen.pattern_import_corner_viewport_guide_stroke);
        gridPreviewInnerStroke = r.getDimension(R.dimen.pattern_import_corner_viewport_grid_inner_stroke);
        pinHintInnerInset = r.getDimension(R.dimen.pattern_import_pin_hint_inner_inset);
        pinStemStroke = r.getDimension(R.dimen.pattern_import_pin_stem_stroke);
        pinHeadStroke = r.getDimension(R.dimen.pattern_import_pin_head_stroke);
        crosshairHitHalf = r.getDimension(R.dimen.pattern_import_crosshair_hit_half);
        pinHintTextMax = r.getDimension(R.dimen.pattern_import_pin_hint_text_max);
        pinHintTextMin = r.getDimension(R.dimen.pattern_import_pin_hint_text_min);
    }

    /**
     * Any axis other than VERTICAL or HORIZONTAL (CORNER, for instance) moves both coordinates of
     * the corner.
     */
    private void applyCornerDrag(RectF rect, DragAxis axis, float x, float y) {
        if (mode == Mode.TOP_LEFT) {
            if (axis == DragAxis.VERTICAL) setTopLeftCorner(rect, x, null);
            else if (axis == DragAxis.HORIZONTAL) setTopLeftCorner(rect, null, y);
            else setTopLeftCorner(rect, x, y);
            return;
        }
        if (axis == DragAxis.VERTICAL) setBottomRightCorner(rect, x, null);
        else if (axis == DragAxis.HORIZONTAL) setBottomRightCorner(rect, null, y);
        else setBottomRightCorner(rect, x, y);
    }

    /**
     * A null argument leaves that edge as it is. The opposite edges are saved and written back
     * unchanged, and clamp later keeps the rectangle valid.
     */
    private void setTopLeftCorner(RectF rect, Float left, Float top) {
        float right = rect.right;
        float bottom = rect.bottom;
        if (left != null) rect.left = left;
        if (top != null) rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
    }

    /**
     * A null argument leaves that edge unchanged. Crossing past left or top is resolved by clamp,
     * not here.
     */
    private void setBottomRightCorner(RectF rect, Float right, Float bottom) {
        if (right != null) rect.right = right;
        if (bottom != null) rect.bottom = bottom;
    }

}
