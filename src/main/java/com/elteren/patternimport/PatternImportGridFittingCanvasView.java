/*
 * A FrameLayout that shows an imported image and lets the user fit a cell grid to it in two steps.
 * In the align step, touches move an origin crosshair, resize cells with a scale crosshair, or pan
 * and pinch the viewport. In the other step, touches move two corner handles that pick an
 * inclusive range of grid cells. The grid is stored in image pixels (offset plus cell size) and
 * the view transform as a scale plus a screen offset; fitFrame, mapX/mapY and screenToWorld
 * convert between the two spaces. Drawing layers a preview or navigation bitmap under
 * high-resolution tile slices loaded per viewport key, and loading pauses during gestures and a
 * debounce after them. configure must run first, because drawing and touch handling do nothing
 * while imageInfo is null.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PatternImportGridFittingCanvasView extends FrameLayout {

    /**
     * Callbacks run synchronously from the setters and nudges, and from every drag move event, so
     * a drag can call them many times per second.
     */
    interface Listener {
        void onAlignChanged();
        void onCropChanged();
    }

    private Listener listener;
    private PatternImportImageInfo imageInfo;
    private PatternImportTileNavigator tileNavigator;
    private PatternImportGridBoundaryResult boundaryHint;
    /**
     * Only the exact string "align" selects align drawing and hit testing; any other value is
     * handled as the crop step.
     */
    private String step = "align";

    /**
     * Image-pixel position of the align box's top-left corner. Together with cellSize it defines
     * the whole derived grid, including cells above and left of this point.
     */
    private float offsetX;
    private float offsetY;
    private float cellSize = 10f;
    /**
     * Number of cells the align box spans between the origin and scale crosshairs; setAlignGrid
     * clamps it to the geometry limits.
     */
    private int alignCols = PatternImportGridFittingGeometry.DEFAULT_ALIGN_GRID_COLS;
    private int alignRows = PatternImportGridFittingGeometry.DEFAULT_ALIGN_GRID_ROWS;

    /**
     * Crop corners are cell indices in the derived grid and the end is inclusive. Drags can leave
     * start after end; normalizeCrop orders them before use.
     */
    private int cropStartCol;
    private int cropStartRow;
    private int cropEndCol;
    private int cropEndRow;

    /**
     * viewScale is screen pixels per image pixel, and the view offsets are the screen position of
     * the image's top-left corner.
     */
    private float viewScale = 1f;
    private float viewOffsetX;
    private float viewOffsetY;
    /**
     * Chosen by hitTest at ACTION_DOWN and reset to "none" on up, cancel and pinch, so a pinch
     * cannot resume a one-finger drag.
     */
    private String dragTarget = "none";
    /**
     * Snapshots taken at ACTION_DOWN. Each move computes its result from these rather than from
     * the previous move, so small errors do not accumulate over a long drag.
     */
    private float dragStartScreenX;
    private float dragStartScreenY;
    private float dragStartWorldX;
    private float dragStartWorldY;
    private float dragStartOffsetX;
    private float dragStartOffsetY;
    private float dragStartViewOffsetX;
    private float dragStartViewOffsetY;
    /**
     * A value of -1 means no initial fit has been applied at the current view size; resetting it
     * forces the next fit check to refit.
     */
    private float lastInitialFitW = -1f;
    private float lastInitialFitH = -1f;
    private final float touchSlop;

    /**
     * While either interaction flag is set, shouldDeferTileLoad is true and no tile loads are
     * started.
     */
    private boolean isInteracting;
    private boolean debouncePending;
    private boolean viewportPanActive;
    /**
     * Once the user pans or pinches, the automatic initial fit stops overwriting their viewport
     * until configure runs again.
     */
    private boolean userAdjustedViewport;
    /**
     * Each flag guarantees at most one pending post of its runnable on mainHandler.
     */
    private boolean tileSchedulePosted;
    private boolean invalidateCoalesced;
    /**
     * Incremented by each configure; load callbacks capture it and drop results from an older
     * session.
     */
    private int tileSessionId;
    /**
     * lastViewportKey is the last key requested, loadedTileViewportKey is the key readySlices
     * belong to, and inFlightViewportKey is the key still loading.
     */
    private String lastViewportKey = "";
    private String loadedTileViewportKey = "";
    private String inFlightViewportKey = "";
    private PatternImportTileViewportLoader viewportLoader;
    private final List<PatternImportTileNavigator.TileSlice> readySlices = new ArrayList<>();
    /**
     * Always holds the newest visible rect passed to requestTileSchedule, so the posted runnable
     * schedules the viewport current at run time, not at post time.
     */
    private final RectF pendingTileViewport = new RectF();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable debounceRunnable = this::finishDebounce;
    /**
     * The flag is cleared before invalidate so that a request arriving afterwards can post again.
     */
    private final Runnable coalescedInvalidateRunnable = () -> {
        invalidateCoalesced = false;
        invalidate();
    };
    /**
     * Copies the pending rect so later requestTileSchedule calls cannot change the rect handed to
     * the loader.
     */
    private final Runnable postedTileScheduleRunnable = () -> {
        tileSchedulePosted = false;
        scheduleTiles(new RectF(pendingTileViewport));
    };

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fullGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final PatternImportSpanPinchGesture spanPinch;

    /**
     * setWillNotDraw(false) is required because a FrameLayout skips onDraw by default, and all
     * grid and image drawing happens there.
     */
    PatternImportGridFittingCanvasView(Context context) {
        super(context);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        PatternImportRefineTheme.applyControlRoundedRect(
                this,
                context,
                PatternImportRefineTheme.canvasBackground(context),
                16f);
        gridPaint.setStyle(Paint.Style.STROKE);
        fullGridPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeCap(Paint.Cap.ROUND);
        cropHandlePaint.setStyle(Paint.Style.FILL);
        cropBoxPaint.setStyle(Paint.Style.STROKE);
        refreshThemePaints();

        // pinchBegin snapshots the offset, scale and focus, so each pinchUpdate computes the
        // viewport from the pinch start rather than incrementally. Starting a pinch also cancels
        // any one-finger drag target and starts an interaction, which defers tile loading.
        spanPinch = new PatternImportSpanPinchGesture(new PatternImportSpanPinchGesture.Callback() {
            @Override
            public float pinchViewScale() {
                return viewScale;
            }

            @Override
            public void pinchBegin(float focusX, float focusY) {
                dragTarget = "none";
                userAdjustedViewport = true;
                pinchStartOffsetX = viewOffsetX;
                pinchStartOffsetY = viewOffsetY;
                pinchStartScale = viewScale;
                pinchStartFocusX = focusX;
                pinchStartFocusY = focusY;
                beginInteraction();
            }

            @Override
            public void pinchUpdate(float focusX, float focusY, float scale) {
                applyPinchAbsolute(focusX, focusY, scale);
            }

            @Override
            public void pinchEnd() {
                dragTarget = "none";
                // Asks endInteraction to use a 40 ms debounce instead of GESTURE_DEBOUNCE_MS, so
                // tiles reload sooner after a pinch.
                pinchEndedNeedsFastDebounce = true;
                endInteraction();
            }

            @Override
            public void requestInvalidate() {
                invalidate();
            }
        });

    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * imageInfo must be non-null because its size is read below. The session bump and the loader
     * cancel come before the navigator is replaced, so callbacks still arriving for the old loader
     * fail the session or loader check in scheduleTiles. The align init must precede the crop,
     * because the crop is computed on the grid derived from the new offset and cell size.
     */
    void configure(PatternImportImageInfo imageInfo,
                   PatternImportTileNavigator tileNavigator,
                   PatternImportGridBoundaryResult boundaryHint) {
        tileSessionId++;
        if (viewportLoader != null) {
            viewportLoader.cancelPending();
        }
        clearPostedMainCallbacks();
        this.imageInfo = imageInfo;
        this.tileNavigator = tileNavigator;
        this.boundaryHint = boundaryHint;
        userAdjustedViewport = false;
        lastInitialFitW = -1f;
        lastInitialFitH = -1f;
        viewScale = 1f;
        viewOffsetX = 0f;
        viewOffsetY = 0f;
        readySlices.clear();
        lastViewportKey = "";
        loadedTileViewportKey = "";
        inFlightViewportKey = "";
        // Without a navigator there is no loader; scheduleTiles then logs and returns, and only
        // the preview bitmap is drawn.
        viewportLoader = tileNavigator == null ? null
                : new PatternImportTileViewportLoader(tileNavigator, tileNavigator.getTileIndex());
        applyAlignInit(boundaryHint, imageInfo.width, imageInfo.height);
        applyBoundaryCropIfNeeded();
        logTileState("configure");
        invalidate();
    }

    /**
     * Uses the boundary-derived offset and cell size when alignInitFromBoundary gives a result,
     * otherwise sizes defaults from the image. An error is logged only when a hint existed but
     * could not be converted; a null hint uses the defaults without logging.
     */
    private void applyAlignInit(PatternImportGridBoundaryResult hint, float imageW, float imageH) {
        PatternImportGridFittingGeometry.AlignInit init =
                PatternImportGridFittingGeometry.alignInitFromBoundary(hint);
        if (init != null) {
            offsetX = init.offsetX;
            offsetY = init.offsetY;
            cellSize = init.cellSize;
            Log.i("PatternImportGridFitting", String.format(java.util.Locale.US,
                    "boundary init offset=(%.1f,%.1f) cellSize=%.2f cols=%d rows=%d",
                    offsetX, offsetY, cellSize, hint.cols, hint.rows));
            return;
        }
        PatternImportGridFittingGeometry.AlignInit defaults =
                PatternImportGridFittingGeometry.defaultAlignInit(imageW, imageH);
        offsetX = defaults.offsetX;
        offsetY = defaults.offsetY;
        cellSize = defaults.cellSize;
        if (hint != null) {
            PatternImportGridBoundaryLogger.error(
                    "grid-fitting-init",
                    "boundary→align init failed, using defaults cellSize=" + cellSize);
        }
    }

    /**
     * Without a hint, or when the hint cannot be mapped onto the current grid, the crop falls back
     * to the full grid. It is a no-op before configure.
     */
    private void applyBoundaryCropIfNeeded() {
        if (imageInfo == null) {
            return;
        }
        if (boundaryHint == null) {
            resetCropToFull();
            return;
        }
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width,
                        imageInfo.height,
                        offsetX,
                        offsetY,
                        cellSize);
        PatternImportGridFittingGeometry.CropRange crop =
                PatternImportGridFittingGeometry.cropRangeFromBoundary(boundaryHint, grid, cellSize);
        if (crop == null) {
            resetCropToFull();
            return;
        }
        cropStartCol = crop.colStart;
        cropStartRow = crop.rowStart;
        cropEndCol = crop.colEnd;
        cropEndRow = crop.rowEnd;
    }

    /**
     * Changes only the drawing and hit-test mode; the crop, grid and viewport stay as they were.
     */
    void setStep(String step) {
        this.step = step;
        invalidate();
    }

    /** Re-applies the boundary crop and redraws. */
    void applyInitialBoundaryCrop() {
        applyBoundaryCropIfNeeded();
        invalidate();
    }

    /**
     * Both counts are clamped into [MIN_ALIGN_GRID, MAX_ALIGN_GRID]. Clearing the fit sentinels
     * makes the next draw or size change refit the viewport around the resized box, unless the
     * user has already moved the viewport.
     */
    void setAlignGrid(int cols, int rows) {
        alignCols = Math.max(PatternImportGridFittingGeometry.MIN_ALIGN_GRID,
                Math.min(cols, PatternImportGridFittingGeometry.MAX_ALIGN_GRID));
        alignRows = Math.max(PatternImportGridFittingGeometry.MIN_ALIGN_GRID,
                Math.min(rows, PatternImportGridFittingGeometry.MAX_ALIGN_GRID));
        if (!userAdjustedViewport) {
            lastInitialFitW = -1f;
            lastInitialFitH = -1f;
        }
        invalidate();
        if (listener != null) {
            listener.onAlignChanged();
        }
    }

    /**
     * Deltas are in image pixels. The crop indices are not recomputed, so they keep their cell
     * numbers on the shifted grid.
     */
    void nudgeOffset(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
        invalidate();
        if (listener != null) {
            listener.onAlignChanged();
        }
    }

    /**
     * The cell size never drops below MIN_CELL_SIZE. For example, a negative delta larger than the
     * current size lands exactly on the minimum.
     */
    void nudgeCellSize(float delta) {
        cellSize = Math.max(PatternImportGridFittingGeometry.MIN_CELL_SIZE, cellSize + delta);
        if (!userAdjustedViewport) {
            lastInitialFitW = -1f;
            lastInitialFitH = -1f;
        }
        invalidate();
        if (listener != null) {
            listener.onAlignChanged();
        }
    }

    float getCellSize() {
        return cellSize;
    }

    int getAlignCols() {
        return alignCols;
    }

    int getAlignRows() {
        return alignRows;
    }

    /**
     * Returns null before configure. The corners are normalized first, so a crop dragged with
     * start past end still hands off the same cells.
     */
    PatternImportGridFittingGeometry.Handoff currentHandoff() {
        if (imageInfo == null) {
            return null;
        }
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width, imageInfo.height, offsetX, offsetY, cellSize);
        PatternImportGridFittingGeometry.CropRange range =
                PatternImportGridFittingGeometry.normalizeCrop(
                        cropStartCol, cropStartRow, cropEndCol, cropEndRow);
        return PatternImportGridFittingGeometry.cropToHandoff(grid, cellSize, range);
    }

    /**
     * Both this and resetCropSelection reset to the full grid, redraw through resetCropToFull, and
     * then notify onCropChanged.
     */
    void selectAllCrop() {
        resetCropToFull();
        if (listener != null) {
            listener.onCropChanged();
        }
    }

    void resetCropSelection() {
        resetCropToFull();
        if (listener != null) {
            listener.onCropChanged();
        }
    }

    /**
     * Lets the initial fit run as soon as a real size is known, even before the first draw.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyInitialFitIfNeeded();
    }

    /**
     * Bitmaps are drawn in a canvas translated to the visible screen rect, so both image layers
     * fill (0, 0, drawW, drawH). Tiles go over the base image. The grid overlays are drawn after
     * restore in view coordinates. Drawing stops early when the image is entirely off-screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageInfo == null) {
            return;
        }
        applyInitialFitIfNeeded();
        RectF frame = fitFrame();
        if (frame.width() <= 0 || frame.height() <= 0) {
            return;
        }
        RectF screenVisible = visibleScreenRect(frame);
        if (screenVisible.width() <= 0 || screenVisible.height() <= 0) {
            return;
        }
        RectF visiblePixels = visiblePixelRect(frame);
        if (visiblePixels.width() <= 0 || visiblePixels.height() <= 0) {
            return;
        }

        canvas.save();
        canvas.translate(screenVisible.left, screenVisible.top);
        float drawW = screenVisible.width();
        float drawH = screenVisible.height();
        if (shouldDrawBaseImage(frame)) {
            drawBaseImageViewport(canvas, visiblePixels, drawW, drawH, frame);
        }
        drawReadyTilesViewport(canvas, frame, visiblePixels, drawW, drawH);
        canvas.restore();

        // The derived grid is only used by the crop branch, to place the box and handles.
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width, imageInfo.height, offsetX, offsetY, cellSize);
        // The full grid is stronger while aligning (alpha 0.65, about 166/255) than while cropping
        // (0.25, about 64/255).
        if ("align".equals(step)) {
            drawFullGridLines(canvas, frame, visiblePixels, 0.65f,
                    R.dimen.pattern_import_align_grid_stroke);
            drawAlignGuides(canvas, frame);
        } else {
            drawFullGridLines(canvas, frame, visiblePixels, 0.25f,
                    R.dimen.pattern_import_crop_grid_stroke);
            drawCropBox(canvas, frame, grid,
                    PatternImportGridFittingGeometry.normalizeCrop(
                            cropStartCol, cropStartRow, cropEndCol, cropEndRow));
        }
    }

    /**
     * ACTION_DOWN returns true so this view receives the rest of the gesture. Whenever the pinch
     * detector consumes an event, the one-finger handling below is skipped for it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageInfo == null) {
            return super.onTouchEvent(event);
        }
        // Runs before the pinch detector so that parent scrolling is locked or released even for
        // events the pinch consumes.
        updateParentScrollLock(event);
        if (spanPinch.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragTarget = hitTest(event.getX(), event.getY());
                viewportPanActive = false;
                dragStartScreenX = event.getX();
                dragStartScreenY = event.getY();
                float[] world = screenToWorld(event.getX(), event.getY());
                dragStartWorldX = world[0];
                dragStartWorldY = world[1];
                dragStartOffsetX = offsetX;
                dragStartOffsetY = offsetY;
                dragStartViewOffsetX = viewOffsetX;
                dragStartViewOffsetY = viewOffsetY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The viewport moves on every move event whether or not the slop is crossed; the
                // slop check only decides when to mark the viewport user-adjusted and defer tile
                // loading.
                maybeBeginViewportPan(event.getX(), event.getY());
                applyDrag(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a pan that crossed the slop started an interaction, so only that pan ends
                // one. Origin, scale and crop drags never start an interaction, and neither does a
                // short tap.
                if (viewportPanActive) {
                    endInteraction();
                }
                viewportPanActive = false;
                dragTarget = "none";
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Compares squared distances to avoid a square root. With a slop of 16, a move of (10, 12)
     * gives 100 + 144 = 244, which is at most 256, so no pan begins yet.
     */
    private void maybeBeginViewportPan(float x, float y) {
        if (viewportPanActive || !"viewport".equals(dragTarget)) {
            return;
        }
        float dx = x - dragStartScreenX;
        float dy = y - dragStartScreenY;
        if (dx * dx + dy * dy <= touchSlop * touchSlop) {
            return;
        }
        viewportPanActive = true;
        userAdjustedViewport = true;
        beginInteraction();
    }

    /**
     * ACTION_POINTER_UP does not release the lock, because another finger is still down; only the
     * final up or a cancel releases it.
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

    /**
     * Calls every ancestor in turn, so scroll containers higher in the hierarchy stop intercepting
     * the gesture while it is locked.
     */
    private void setParentScrollLocked(boolean locked) {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(locked);
            parent = parent.getParent();
        }
    }

    /**
     * Viewport drags move in screen pixels. The other targets convert both the start and current
     * touch to image pixels and apply the difference, so the grid follows the finger at any zoom.
     */
    private void applyDrag(float x, float y) {
        float dx = x - dragStartScreenX;
        float dy = y - dragStartScreenY;
        if ("viewport".equals(dragTarget)) {
            viewOffsetX = dragStartViewOffsetX + dx;
            viewOffsetY = dragStartViewOffsetY + dy;
            return;
        }
        float[] world = screenToWorld(x, y);
        float wdx = world[0] - dragStartWorldX;
        float wdy = world[1] - dragStartWorldY;
        if ("origin".equals(dragTarget)) {
            offsetX = dragStartOffsetX + wdx;
            offsetY = dragStartOffsetY + wdy;
            if (listener != null) {
                listener.onAlignChanged();
            }
            return;
        }
        // Picks the cell size whose box (cols × c, rows × c) best matches the finger's span from
        // the origin in the least-squares sense: c = (cols·spanX + rows·spanY) / (cols² + rows²).
        // For a 10×10 box with span 100 by 120, that is 2200 / 200 = 11. Using abs lets the finger
        // cross above or left of the origin.
        if ("scale".equals(dragTarget)) {
            float spanX = Math.abs(world[0] - offsetX);
            float spanY = Math.abs(world[1] - offsetY);
            float denom = alignCols * alignCols + alignRows * alignRows;
            if (denom <= 0) {
                return;
            }
            cellSize = Math.max(PatternImportGridFittingGeometry.MIN_CELL_SIZE,
                    (alignCols * spanX + alignRows * spanY) / denom);
            if (listener != null) {
                listener.onAlignChanged();
            }
            return;
        }
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width, imageInfo.height, offsetX, offsetY, cellSize);
        // Maps the finger to a cell by floor and clamps it into the grid, so dragging past the
        // image edge pins the corner to an edge cell. For example, with startX = -5 and cellSize
        // 10, world x 27 gives floor(3.2) = 3.
        int col = clamp((int) Math.floor((world[0] - grid.startX) / cellSize), 0, grid.cols - 1);
        int row = clamp((int) Math.floor((world[1] - grid.startY) / cellSize), 0, grid.rows - 1);
        // Each corner is written without ordering, so the start can pass the end; readers
        // normalize the range.
        if ("cropStart".equals(dragTarget)) {
            cropStartCol = col;
            cropStartRow = row;
            if (listener != null) {
                listener.onCropChanged();
            }
        } else if ("cropEnd".equals(dragTarget)) {
            cropEndCol = col;
            cropEndRow = row;
            if (listener != null) {
                listener.onCropChanged();
            }
        }
    }

    /**
     * In the align step, the scale crosshair wins ties with the origin. When the box is tiny and
     * both crosshairs overlap, the user can still enlarge it. A touch inside the box moves the
     * whole grid, and any other touch pans the viewport.
     */
    private String hitTest(float x, float y) {
        if ("align".equals(step)) {
            RectF frame = fitFrame();
            float ox = mapX(offsetX, frame);
            float oy = mapY(offsetY, frame);
            float ex = mapX(offsetX + alignCols * cellSize, frame);
            float ey = mapY(offsetY + alignRows * cellSize, frame);
            float hit = getResources().getDimension(R.dimen.pattern_import_crosshair_hit_half);
            float distEnd = (float) Math.hypot(x - ex, y - ey);
            float distOrigin = (float) Math.hypot(x - ox, y - oy);
            if (distEnd < hit && distEnd <= distOrigin) {
                return "scale";
            }
            if (distOrigin < hit) {
                return "origin";
            }
            float[] world = screenToWorld(x, y);
            float gridW = alignCols * cellSize;
            float gridH = alignRows * cellSize;
            if (world[0] >= offsetX && world[0] <= offsetX + gridW
                    && world[1] >= offsetY && world[1] <= offsetY + gridH) {
                return "origin";
            }
            return "viewport";
        }

        // In the crop step, the stored corners are rewritten into normalized order first, so the
        // handle tested as cropStart is always the top-left one. Handles sit at cell centers, with
        // a fixed 40-pixel screen hit radius, and the start handle wins ties.
        screenToWorld(x, y);
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width, imageInfo.height, offsetX, offsetY, cellSize);
        RectF frame = fitFrame();
        PatternImportGridFittingGeometry.CropRange ordered =
                PatternImportGridFittingGeometry.normalizeCrop(
                        cropStartCol, cropStartRow, cropEndCol, cropEndRow);
        cropStartCol = ordered.colStart;
        cropStartRow = ordered.rowStart;
        cropEndCol = ordered.colEnd;
        cropEndRow = ordered.rowEnd;
        float s = mapX(grid.startX + cropStartCol * cellSize + cellSize * 0.5f, frame);
        float sy = mapY(grid.startY + cropStartRow * cellSize + cellSize * 0.5f, frame);
        float e = mapX(grid.startX + cropEndCol * cellSize + cellSize * 0.5f, frame);
        float ey = mapY(grid.startY + cropEndRow * cellSize + cellSize * 0.5f, frame);
        float hit = 40f;
        float ds = (float) Math.hypot(x - s, y - sy);
        float de = (float) Math.hypot(x - e, y - ey);
        if (ds < hit && ds <= de) {
            return "cropStart";
        }
        if (de < hit) {
            return "cropEnd";
        }
        return "viewport";
    }

    /**
     * Does nothing before configure; otherwise it selects every cell of the derived grid and
     * redraws.
     */
    private void resetCropToFull() {
        if (imageInfo == null) {
            return;
        }
        PatternImportGridFittingGeometry.DerivedGrid grid =
                PatternImportGridFittingGeometry.computeDerivedGrid(
                        imageInfo.width, imageInfo.height, offsetX, offsetY, cellSize);
        PatternImportGridFittingGeometry.CropRange full =
                PatternImportGridFittingGeometry.defaultFullCrop(grid);
        cropStartCol = full.colStart;
        cropStartRow = full.rowStart;
        cropEndCol = full.colEnd;
        cropEndRow = full.rowEnd;
        invalidate();
    }

    /**
     * Called from onSizeChanged and from every onDraw. The size comparison makes it act at most
     * once per view size, until a sentinel reset forces a refit. It scales the view to fit the
     * align box and centers that box, never the whole image.
     */
    private void applyInitialFitIfNeeded() {
        if (userAdjustedViewport || imageInfo == null) {
            return;
        }
        float vw = getWidth();
        float vh = getHeight();
        if (!PatternImportGridFittingGeometry.canApplyInitialAlignFit(vw, vh)) {
            return;
        }
        if (vw == lastInitialFitW && vh == lastInitialFitH) {
            return;
        }
        viewScale = PatternImportGridFittingGeometry.initialViewScaleForAlignGrid(
                vw, vh, alignCols, alignRows, cellSize);
        float[] offset = PatternImportGridFittingGeometry.initialViewOffsetForAlignGridCenter(
                vw, vh, viewScale, offsetX, offsetY, alignCols, alignRows, cellSize);
        viewOffsetX = offset[0];
        viewOffsetY = offset[1];
        lastInitialFitW = vw;
        lastInitialFitH = vh;
        Log.i("PatternImportGridFitting", String.format(java.util.Locale.US,
                "initial-fit view=%.0fx%.0f scale=%.4f offset=(%.1f,%.1f) align=%dx%d cell=%.2f",
                vw, vh, viewScale, viewOffsetX, viewOffsetY, alignCols, alignRows, cellSize));
    }

    /**
     * Fallback chain: with no navigator, use the preview; if the navigator returns no bitmap, use
     * the preview when present; otherwise draw the navigation bitmap. The source rect is the
     * visible image area scaled into the chosen bitmap's size.
     */
    private void drawBaseImageViewport(Canvas canvas,
                                       RectF visiblePixels,
                                       float drawW,
                                       float drawH,
                                       RectF frame) {
        if (tileNavigator == null) {
            if (imageInfo.preview == null) {
                PatternImportGridFittingTileLogger.error("draw-base",
                        "preview missing and tileNavigator=null");
                return;
            }
            Rect src = previewSrc(visiblePixels, imageInfo.preview.getWidth(), imageInfo.preview.getHeight());
            canvas.drawBitmap(imageInfo.preview, src, new RectF(0, 0, drawW, drawH), null);
            return;
        }
        float navZoom = cornerNavigationZoom(frame);
        Bitmap nav = tileNavigator.navigationImage(navZoom, imageInfo.width, imageInfo.height);
        if (nav == null) {
            PatternImportGridFittingTileLogger.error("draw-base",
                    "navigationImage=null navZoom=" + navZoom);
            if (imageInfo.preview != null) {
                Rect src = previewSrc(visiblePixels, imageInfo.preview.getWidth(), imageInfo.preview.getHeight());
                canvas.drawBitmap(imageInfo.preview, src, new RectF(0, 0, drawW, drawH), null);
            }
            return;
        }
        Rect src = previewSrc(visiblePixels, nav.getWidth(), nav.getHeight());
        canvas.drawBitmap(nav, src, new RectF(0, 0, drawW, drawH), null);
    }

    /**
     * The base image is drawn when HD tiles are not needed, when some tiles are ready to lay over
     * it, or when suppression does not apply. So it is hidden only in HD mode with no slices while
     * the current viewport's tiles are still expected.
     */
    private boolean shouldDrawBaseImage(RectF frame) {
        if (!shouldUseHdTiles(frame)) {
            return true;
        }
        if (!readySlices.isEmpty()) {
            return true;
        }
        return !shouldSuppressImageUntilHdReady(frame);
    }

    /**
     * Suppression never applies during a gesture or debounce, so the base stays visible while
     * moving. It also depends on viewScale, because the key includes the scale.
     */
    private boolean shouldSuppressImageUntilHdReady(RectF frame) {
        if (!shouldUseHdTiles(frame) || shouldDeferTileLoad()) {
            return false;
        }
        RectF visible = visiblePixelRect(frame);
        if (visible.width() <= 0 || visible.height() <= 0) {
            return false;
        }
        String key = viewportKey(visible);
        return !key.equals(loadedTileViewportKey);
    }

    /**
     * Each slice's image-pixel rect is shifted by the visible origin and scaled to canvas size.
     * For example, with visible left 1000 and scale 0.5, a slice starting at 1200 lands at 100.
     * Slices entirely off-canvas are skipped. Every HD frame then requests a coalesced tile
     * schedule for the current viewport.
     */
    private void drawReadyTilesViewport(Canvas canvas,
                                        RectF frame,
                                        RectF visiblePixels,
                                        float drawW,
                                        float drawH) {
        if (!shouldUseHdTiles(frame)) {
            return;
        }
        float scaleX = drawW / visiblePixels.width();
        float scaleY = drawH / visiblePixels.height();
        RectF canvasRect = new RectF(0, 0, drawW, drawH);
        for (PatternImportTileNavigator.TileSlice slice : readySlices) {
            float left = (slice.pixelRect.left - visiblePixels.left) * scaleX;
            float top = (slice.pixelRect.top - visiblePixels.top) * scaleY;
            float right = (slice.pixelRect.right - visiblePixels.left) * scaleX;
            float bottom = (slice.pixelRect.bottom - visiblePixels.top) * scaleY;
            RectF dest = new RectF(left, top, right, bottom);
            if (!RectF.intersects(dest, canvasRect)) {
                continue;
            }
            canvas.drawBitmap(slice.bitmap, null, dest, null);
        }
        requestTileSchedule(visiblePixels);
    }

    /**
     * Requests are deduplicated by key against both the last request and the one in flight. The
     * loader may call back several times with partial results and once with done set. The
     * in-flight key is cleared on done before the staleness checks, so a dropped result still
     * frees the slot.
     */
    private void scheduleTiles(RectF visiblePixels) {
        if (shouldDeferTileLoad()) {
            return;
        }
        PatternImportTileViewportLoader loader = viewportLoader;
        if (loader == null) {
            PatternImportGridFittingTileLogger.error("tile-schedule", "viewportLoader=null");
            return;
        }
        if (visiblePixels.width() <= 0 || visiblePixels.height() <= 0) {
            return;
        }
        String key = viewportKey(visiblePixels);
        if (key.equals(lastViewportKey) || key.equals(inFlightViewportKey)) {
            return;
        }
        lastViewportKey = key;
        inFlightViewportKey = key;
        int session = tileSessionId;
        PatternImportTileViewportLoader activeLoader = loader;
        PatternImportGridFittingTileLogger.info(String.format(Locale.US,
                "tile-load-start session=%d step=%s viewScale=%.3f viewport=(%.0f,%.0f,%.0fx%.0f) key=%s",
                session,
                step,
                viewScale,
                visiblePixels.left,
                visiblePixels.top,
                visiblePixels.width(),
                visiblePixels.height(),
                key));
        // Partial results are always applied for the current session and loader. Only final
        // results are checked against the current viewport and dropped when stale.
        loader.load(visiblePixels, (slices, done) -> {
            if (done) {
                inFlightViewportKey = "";
            }
            if (session != tileSessionId || activeLoader != viewportLoader) {
                return;
            }
            if (slices.isEmpty()) {
                if (done) {
                    PatternImportGridFittingTileLogger.error("tile-load",
                            "zero slices session=" + session + " key=" + key);
                }
                return;
            }
            if (done && !isCurrentViewportKey(key)) {
                PatternImportGridFittingTileLogger.info("tile-load-stale session=" + session
                        + " requested=" + key + " current=" + currentViewportKey());
                return;
            }
            // Partial results keep the previous loaded key, so the base image may stay suppressed
            // until the final batch marks this viewport as loaded.
            applyLoadedTiles(slices, done ? key : loadedTileViewportKey);
            if (done) {
                StringBuilder tiles = new StringBuilder();
                for (int i = 0; i < Math.min(readySlices.size(), 4); i++) {
                    PatternImportTileNavigator.TileSlice s = readySlices.get(i);
                    if (i > 0) {
                        tiles.append(',');
                    }
                    tiles.append('(').append(s.col).append(',').append(s.row).append(')');
                }
                PatternImportGridFittingTileLogger.info(String.format(Locale.US,
                        "tile-load-done session=%d slices=%d tiles=%s key=%s",
                        session,
                        readySlices.size(),
                        tiles,
                        key));
            }
            requestCoalescedInvalidate();
        });
    }

    /**
     * Resets the flags as well, because a flag left true after removing its callback would block
     * every later post.
     */
    private void clearPostedMainCallbacks() {
        mainHandler.removeCallbacks(coalescedInvalidateRunnable);
        mainHandler.removeCallbacks(postedTileScheduleRunnable);
        invalidateCoalesced = false;
        tileSchedulePosted = false;
    }

    private void requestCoalescedInvalidate() {
        if (invalidateCoalesced) {
            return;
        }
        invalidateCoalesced = true;
        mainHandler.post(coalescedInvalidateRunnable);
    }

    /**
     * The rect is updated even when a post is already pending, so repeated draws within one frame
     * collapse into one schedule for the newest viewport.
     */
    private void requestTileSchedule(RectF visiblePixels) {
        if (shouldDeferTileLoad()) {
            return;
        }
        pendingTileViewport.set(visiblePixels);
        if (tileSchedulePosted) {
            return;
        }
        tileSchedulePosted = true;
        mainHandler.post(postedTileScheduleRunnable);
    }

    private String currentViewportKey() {
        return viewportKey(visiblePixelRect(fitFrame()));
    }

    private boolean isCurrentViewportKey(String key) {
        return key.equals(currentViewportKey());
    }

    private void applyLoadedTiles(List<PatternImportTileNavigator.TileSlice> slices, String viewportKey) {
        readySlices.clear();
        readySlices.addAll(slices);
        loadedTileViewportKey = viewportKey;
    }

    /**
     * Screen pixels per image pixel derived from the frame, which equals viewScale; it is 0 before
     * configure or when the frame has no width.
     */
    private float effectiveViewScale(RectF frame) {
        if (imageInfo == null || frame.width() <= 0) {
            return 0f;
        }
        return frame.width() / (float) imageInfo.width;
    }

    /**
     * hdRatio is screen pixels per decoded-preview pixel, and a value of 1 or more means the
     * preview would be upscaled. Images whose long side is within PREVIEW_MAX_SIDE have longDecode
     * equal to longImage, so the ratio is just the view scale. For example, with an 8000-pixel
     * long side and a hypothetical cap of 2000, HD starts at scale 0.25.
     */
    private boolean shouldUseHdTiles(RectF frame) {
        if (imageInfo == null) {
            return false;
        }
        float longImage = Math.max(imageInfo.width, imageInfo.height);
        float longDecode = Math.min(PatternImportTileConstants.PREVIEW_MAX_SIDE, longImage);
        if (longDecode <= 0f) {
            return false;
        }
        float hdRatio = effectiveViewScale(frame) * longImage / longDecode;
        return hdRatio >= 1f;
    }

    /**
     * The navigation zoom is the larger of the view scale and the image pixels per screen pixel,
     * capped at 1.485.
     */
    private float cornerNavigationZoom(RectF frame) {
        float ppsp = pixelsPerScreenPoint(frame);
        return Math.min(Math.max(effectiveViewScale(frame), ppsp), 1.485f);
    }

    /**
     * Image pixels covered per screen pixel across the view's width; returns 0 before layout or
     * when nothing is visible.
     */
    private float pixelsPerScreenPoint(RectF frame) {
        RectF vp = visiblePixelRect(frame);
        if (getWidth() <= 0 || vp.width() <= 0) {
            return 0f;
        }
        return vp.width() / (float) getWidth();
    }

    private void logTileState(String reason) {
        if (imageInfo == null) {
            PatternImportGridFittingTileLogger.info("state trigger=" + reason + " imageInfo=null");
            return;
        }
        RectF frame = fitFrame();
        // This local shadows the field and holds the frame-derived scale.
        float viewScale = effectiveViewScale(frame);
        float longImage = Math.max(imageInfo.width, imageInfo.height);
        float longDecode = Math.min(PatternImportTileConstants.PREVIEW_MAX_SIDE, longImage);
        float hdRatio = longDecode > 0f ? longImage * viewScale / longDecode : 0f;
        PatternImportGridFittingTileLogger.info(String.format(Locale.US,
                "state trigger=%s step=%s session=%d viewScale=%.3f hdRatio=%.3f useHd=%s defer=%s slices=%d drawBase=%s navigator=%s loader=%s image=%dx%d",
                reason,
                step,
                tileSessionId,
                viewScale,
                hdRatio,
                shouldUseHdTiles(frame),
                shouldDeferTileLoad(),
                readySlices.size(),
                shouldDrawBaseImage(frame),
                tileNavigator != null,
                viewportLoader != null,
                imageInfo.width,
                imageInfo.height));
    }

    /**
     * Converts the on-screen part of the frame into image pixels. For example, for a
     * 1000-pixel-wide image in a frame at left -200 and 2000 wide, seen in an 800-pixel view,
     * screen 0..800 maps to pixels 100..500. Returns an empty rect when the image is off-screen.
     */
    private RectF visiblePixelRect(RectF frame) {
        RectF screenVisible = visibleScreenRect(frame);
        if (screenVisible.width() <= 0 || screenVisible.height() <= 0) {
            return new RectF();
        }
        float pixelPerFrameX = imageInfo.width / frame.width();
        float pixelPerFrameY = imageInfo.height / frame.height();
        return new RectF(
                (screenVisible.left - frame.left) * pixelPerFrameX,
                (screenVisible.top - frame.top) * pixelPerFrameY,
                (screenVisible.right - frame.left) * pixelPerFrameX,
                (screenVisible.bottom - frame.top) * pixelPerFrameY);
    }

    /**
     * intersect clips the screen rect in place to the frame; it returns empty when they do not
     * overlap.
     */
    private RectF visibleScreenRect(RectF frame) {
        RectF screen = new RectF(0, 0, getWidth(), getHeight());
        if (!screen.intersect(frame)) {
            return new RectF();
        }
        return screen;
    }

    /**
     * Scales image pixels to the bitmap and clamps to its bounds. For example, a 500-pixel bitmap
     * of a 2000-pixel image uses a factor of 0.25, so visible 400..1200 becomes 100..300.
     */
    private Rect previewSrc(RectF visiblePixels, int bitmapW, int bitmapH) {
        float pixelScaleX = bitmapW / (float) imageInfo.width;
        float pixelScaleY = bitmapH / (float) imageInfo.height;
        int left = Math.max(0, Math.round(visiblePixels.left * pixelScaleX));
        int top = Math.max(0, Math.round(visiblePixels.top * pixelScaleY));
        int right = Math.min(bitmapW, Math.round(visiblePixels.right * pixelScaleX));
        int bottom = Math.min(bitmapH, Math.round(visiblePixels.bottom * pixelScaleY));
        return new Rect(left, top, right, bottom);
    }

    private boolean shouldDeferTileLoad() {
        return isInteracting || debouncePending;
    }

    /**
     * Cancels any pending debounce, so a gesture that starts right after another does not let
     * tiles load mid-gesture.
     */
    private void beginInteraction() {
        isInteracting = true;
        debouncePending = false;
        mainHandler.removeCallbacks(debounceRunnable);
        logTileState("interaction-begin");
    }

    /**
     * Clearing lastViewportKey lets the post-debounce draw request tiles again, even for the
     * viewport last requested. The pinch fast flag is consumed here, so it affects only one
     * debounce.
     */
    private void endInteraction() {
        isInteracting = false;
        debouncePending = true;
        lastViewportKey = "";
        mainHandler.removeCallbacks(debounceRunnable);
        int debounceMs = pinchEndedNeedsFastDebounce ? 40 : PatternImportTileConstants.GESTURE_DEBOUNCE_MS;
        pinchEndedNeedsFastDebounce = false;
        mainHandler.postDelayed(debounceRunnable, debounceMs);
        logTileState("interaction-end");
    }

    /**
     * The invalidate triggers a draw, which requests the tile schedule that deferral blocked
     * during the gesture.
     */
    private void finishDebounce() {
        debouncePending = false;
        logTileState("debounce-finish");
        invalidate();
    }

    /**
     * Truncates each value to an integer, so rects within a pixel and scales within 0.001 share a
     * key. For example, left 100.7, top 50.2, a 400.9×300 rect and scale 0.4567 give
     * "100:50:400:300:456".
     */
    private String viewportKey(RectF rect) {
        return ((int) rect.left) + ":" + ((int) rect.top) + ":"
                + ((int) rect.width()) + ":" + ((int) rect.height()) + ":"
                + ((int) (viewScale * 1000f));
    }

    /**
     * The whole image placed in screen space. For example, a 1000×800 image at scale 0.5 and
     * offset (20, 30) gives (20, 30, 520, 430).
     */
    private RectF fitFrame() {
        float w = imageInfo.width * viewScale;
        float h = imageInfo.height * viewScale;
        return new RectF(viewOffsetX, viewOffsetY, viewOffsetX + w, viewOffsetY + h);
    }

    /**
     * Inverse of mapX/mapY; returns (0, 0) when the frame is degenerate, avoiding division by
     * zero.
     */
    private float[] screenToWorld(float x, float y) {
        RectF frame = fitFrame();
        float fw = frame.width();
        float fh = frame.height();
        if (fw <= 0 || fh <= 0) {
            return new float[]{0f, 0f};
        }
        return new float[]{
                (x - frame.left) / fw * imageInfo.width,
                (y - frame.top) / fh * imageInfo.height
        };
    }

    private void zoomAt(float focusX, float focusY, float nextScale) {
        float oldScale = viewScale;
        float newScale = PatternImportGridFittingGeometry.clampViewScale(nextScale);
        float pointX = (focusX - viewOffsetX) / oldScale;
        float pointY = (focusY - viewOffsetY) / oldScale;
        viewOffsetX = focusX - pointX * newScale;
        viewOffsetY = focusY - pointY * newScale;
        viewScale = newScale;
    }

    /**
     * Pinch start state written by pinchBegin and read by every applyPinchAbsolute call for the
     * same gesture.
     */
    private float pinchStartOffsetX;
    private float pinchStartOffsetY;
    private float pinchStartScale;
    private float pinchStartFocusX;
    private float pinchStartFocusY;
    private boolean pinchEndedNeedsFastDebounce;

    /**
     * The zoom ratio is measured from the pinch start scale, and both offsets are recomputed from
     * the start offset and the start and current focus. Repeated updates therefore do not
     * compound.
     */
    private void applyPinchAbsolute(float focusX, float focusY, float scale) {
        float nextScale = PatternImportGridFittingGeometry.clampViewScale(scale);
        float ratio = nextScale / pinchStartScale;
        viewOffsetX = PatternImportPinchViewportMath.topLeftOffset(
                focusX, pinchStartFocusX, pinchStartOffsetX, ratio);
        viewOffsetY = PatternImportPinchViewportMath.topLeftOffset(
                focusY, pinchStartFocusY, pinchStartOffsetY, ratio);
        viewScale = nextScale;
    }

    /**
     * Also called from applyThemeAppearance, so grid and crop colors follow theme changes.
     */
    private void refreshThemePaints() {
        gridPaint.setColor(PatternImportRefineTheme.primary(getContext()));
        int crop = getResources().getColor(R.color.pattern_import_crop_handle, getContext().getTheme());
        cropBoxPaint.setColor(crop);
        cropHandlePaint.setColor(crop);
    }

    /** Re-applies the themed canvas background and paint colors. */
    void applyThemeAppearance() {
        Context c = getContext();
        PatternImportRefineTheme.applyControlRoundedRect(
                this,
                c,
                PatternImportRefineTheme.canvasBackground(c),
                16f);
        refreshThemePaints();
        invalidate();
    }

    /**
     * Draws lines at offset + k × cellSize for the grid line indices that visibleGridLineRange
     * reports as visible, clipped to the visible part of the frame. The paint color is the hint
     * red with the given alpha.
     */
    private void drawFullGridLines(Canvas canvas,
                                   RectF frame,
                                   RectF visiblePixels,
                                   float alpha,
                                   int strokeDimen) {
        if (cellSize <= 0 || imageInfo == null) {
            return;
        }
        PatternImportGridFittingGeometry.VisibleGridLineRange range =
                PatternImportGridFittingGeometry.visibleGridLineRange(
                        imageInfo.width,
                        imageInfo.height,
                        offsetX,
                        offsetY,
                        cellSize,
                        visiblePixels.left,
                        visiblePixels.top,
                        visiblePixels.right,
                        visiblePixels.bottom);
        int red = getResources().getColor(R.color.pattern_import_hint_red, getContext().getTheme());
        fullGridPaint.setColor(Color.argb(
                Math.round(255 * alpha),
                Color.red(red),
                Color.green(red),
                Color.blue(red)));
        fullGridPaint.setStrokeWidth(getResources().getDimension(strokeDimen));
        RectF visibleScreen = visibleScreenRect(frame);
        float top = Math.max(frame.top, visibleScreen.top);
        float bottom = Math.min(frame.bottom, visibleScreen.bottom);
        float left = Math.max(frame.left, visibleScreen.left);
        float right = Math.min(frame.right, visibleScreen.right);
        for (int col = range.startCol; col <= range.endCol; col++) {
            float x = mapX(offsetX + col * cellSize, frame);
            canvas.drawLine(x, top, x, bottom, fullGridPaint);
        }
        for (int row = range.startRow; row <= range.endRow; row++) {
            float y = mapY(offsetY + row * cellSize, frame);
            canvas.drawLine(left, y, right, y, fullGridPaint);
        }
    }

    /**
     * Layers the box as a fill (alpha 38), a border (204), interior cell lines (128) and a
     * diagonal (77), then the red origin and primary-colored scale crosshairs. gridPaint's stroke
     * width and color are overwritten on each call.
     */
    private void drawAlignGuides(Canvas canvas, RectF frame) {
        float ox = mapX(offsetX, frame);
        float oy = mapY(offsetY, frame);
        float ex = mapX(offsetX + alignCols * cellSize, frame);
        float ey = mapY(offsetY + alignRows * cellSize, frame);
        float boxStroke = getResources().getDimension(R.dimen.pattern_import_align_box_stroke);
        float innerStroke = getResources().getDimension(R.dimen.pattern_import_align_box_inner_stroke);
        float diagonalStroke = getResources().getDimension(R.dimen.pattern_import_align_box_diagonal_stroke);
        int indigo = getResources().getColor(R.color.pattern_import_align_box_indigo, getContext().getTheme());

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.argb(38, Color.red(indigo), Color.green(indigo), Color.blue(indigo)));
        fill.setStyle(Paint.Style.FILL);
        canvas.drawRect(ox, oy, ex, ey, fill);

        gridPaint.setStrokeWidth(boxStroke);
        gridPaint.setColor(Color.argb(204, Color.red(indigo), Color.green(indigo), Color.blue(indigo)));
        canvas.drawRect(ox, oy, ex, ey, gridPaint);

        Paint inner = new Paint(gridPaint);
        inner.setStrokeWidth(innerStroke);
        inner.setColor(Color.argb(128, Color.red(indigo), Color.green(indigo), Color.blue(indigo)));
        // Only interior lines are drawn, because the border covers the edges; a 10-column box gets
        // 9 vertical lines.
        for (int col = 1; col < alignCols; col++) {
            float gx = mapX(offsetX + col * cellSize, frame);
            canvas.drawLine(gx, oy, gx, ey, inner);
        }
        for (int row = 1; row < alignRows; row++) {
            float gy = mapY(offsetY + row * cellSize, frame);
            canvas.drawLine(ox, gy, ex, gy, inner);
        }
        Paint diagonal = new Paint(inner);
        diagonal.setColor(Color.argb(77, Color.red(indigo), Color.green(indigo), Color.blue(indigo)));
        diagonal.setStrokeWidth(diagonalStroke);
        canvas.drawLine(ox, oy, ex, ey, diagonal);

        int crossColor = getResources().getColor(R.color.pattern_import_hint_red, getContext().getTheme());
        int scaleColor = getResources().getColor(R.color.pattern_import_primary, getContext().getTheme());
        drawAlignCrosshair(canvas, ox, oy, crossColor);
        drawAlignCrosshair(canvas, ex, ey, scaleColor);
    }

    /**
     * The ring radius is 0.6 × arm. The white shadow is set for the stroked arms and ring, then
     * cleared before the filled center dot. Style, width and color are set on every call because
     * the paint is shared.
     */
    private void drawAlignCrosshair(Canvas canvas, float x, float y, int color) {
        float arm = getResources().getDimension(R.dimen.pattern_import_align_crosshair_arm);
        float width = getResources().getDimension(R.dimen.pattern_import_crosshair_width);
        float center = getResources().getDimension(R.dimen.pattern_import_align_crosshair_center);
        float counterR = arm * 0.6f;
        crosshairPaint.setStrokeWidth(width);
        crosshairPaint.setColor(color);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setShadowLayer(5f, 0f, 0f, Color.WHITE);
        canvas.drawLine(x - arm, y, x + arm, y, crosshairPaint);
        canvas.drawLine(x, y - arm, x, y + arm, crosshairPaint);
        canvas.drawCircle(x, y, counterR, crosshairPaint);
        crosshairPaint.clearShadowLayer();
        crosshairPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, center, crosshairPaint);
    }

    /**
     * The end is inclusive, so the right edge sits at colEnd + 1. For example, with startX 0,
     * cellSize 10 and columns 2..4, the box spans image x 20..50, which is three cells. The dash
     * effect is removed after the box is drawn.
     */
    private void drawCropBox(Canvas canvas,
                             RectF frame,
                             PatternImportGridFittingGeometry.DerivedGrid grid,
                             PatternImportGridFittingGeometry.CropRange r) {
        float sx = mapX(grid.startX + r.colStart * cellSize, frame);
        float sy = mapY(grid.startY + r.rowStart * cellSize, frame);
        float ex = mapX(grid.startX + (r.colEnd + 1) * cellSize, frame);
        float ey = mapY(grid.startY + (r.rowEnd + 1) * cellSize, frame);
        float boxStroke = getResources().getDimension(R.dimen.pattern_import_crop_box_stroke);
        float dashOn = getResources().getDimension(R.dimen.pattern_import_crop_box_dash_on);
        float dashOff = getResources().getDimension(R.dimen.pattern_import_crop_box_dash_off);
        cropBoxPaint.setStrokeWidth(boxStroke);
        cropBoxPaint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        canvas.drawRect(sx, sy, ex, ey, cropBoxPaint);
        cropBoxPaint.setPathEffect(null);
        drawCropHandle(canvas, frame,
                grid.startX + r.colStart * cellSize + cellSize * 0.5f,
                grid.startY + r.rowStart * cellSize + cellSize * 0.5f);
        drawCropHandle(canvas, frame,
                grid.startX + r.colEnd * cellSize + cellSize * 0.5f,
                grid.startY + r.rowEnd * cellSize + cellSize * 0.5f);
    }

    /**
     * Draws a translucent halo (alpha 64), a solid dot, then a white ring. The style is reset to
     * FILL at the end because the next handle starts with fills.
     */
    private void drawCropHandle(Canvas canvas, RectF frame, float wx, float wy) {
        float x = mapX(wx, frame);
        float y = mapY(wy, frame);
        float outer = getResources().getDimension(R.dimen.pattern_import_crop_handle_outer);
        float inner = getResources().getDimension(R.dimen.pattern_import_crop_handle_inner);
        float stroke = getResources().getDimension(R.dimen.pattern_import_crop_handle_stroke);
        int crop = getResources().getColor(R.color.pattern_import_crop_handle, getContext().getTheme());
        cropHandlePaint.setColor(Color.argb(64, Color.red(crop), Color.green(crop), Color.blue(crop)));
        canvas.drawCircle(x, y, outer, cropHandlePaint);
        cropHandlePaint.setColor(crop);
        canvas.drawCircle(x, y, inner, cropHandlePaint);
        cropHandlePaint.setStyle(Paint.Style.STROKE);
        cropHandlePaint.setStrokeWidth(stroke);
        cropHandlePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, inner, cropHandlePaint);
        cropHandlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps an image-pixel coordinate to screen space through the frame; it is the inverse of
     * screenToWorld.
     */
    private float mapX(float logX, RectF frame) {
        return frame.left + (logX / imageInfo.width) * frame.width();
    }

    private float mapY(float logY, RectF frame) {
        return frame.top + (logY / imageInfo.height) * frame.height();
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
