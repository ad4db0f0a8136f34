/*
 * Shows a large drawing as a zoomable, pannable tiled preview and lets the user draw, move or
 * resize one rectangle over it. On confirm, that region is decoded at full resolution, encoded as
 * a base64 data URL and handed to the Listener. The selection is stored in image pixels
 * (imageSelectionRect), and its on-screen overlay is rebuilt from it through
 * imageView.displayFrame() whenever viewScale or the pan offsets change. Tile assets start loading
 * on the first layout that has a usable viewport, and the initial fit and default selection are
 * applied once both the assets and the canvas are measured. During a pinch or pan, the overlay is
 * moved with view scale and translation instead of relayout, and it is laid out again when the
 * gesture ends.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

/**
 * 本地瓦片预览 + 图例选区。
 */
final class PatternImportLegendCropView extends FrameLayout {

    private static final String TAG = "PatternImportLegendCrop";
    /**
     * Multiplied by the fit scale to get minViewScale; a fit scale of 0.2 gives a minimum of 0.06.
     */
    private static final float MIN_ZOOM_FACTOR = 0.3f;

    /**
     * Multiplied by the fit scale to get maxViewScale; a fit scale of 0.2 gives a maximum of 20.
     */
    private static final float MAX_ZOOM_FACTOR = 100f;

    /**
     * onConfirm runs on the UI thread after encoding succeeds. The progress panel stays up and the
     * buttons and touch layer stay disabled until hideAnalysisProgress or dismiss is called.
     */
    interface Listener {

        void onConfirm(String imageDataUrl);

    }

    /**
     * Chosen on ACTION_DOWN by beginDrag. CREATE is used only when no selection exists yet; a
     * touch outside an existing selection's handles pans the image instead.
     */
    private enum DragMode {
        CREATE, MOVE, PAN_IMAGE, RESIZE
    }

    private final Activity activity;

    /**
     * Used only in encodeCrop, on a worker thread, to decode the chosen region at sample size 1.
     */
    private final PatternImportRegionDecoder decoder;
    private final File imageFile;

    /**
     * Full image size in pixels; imageSelectionRect and the final crop are in this coordinate
     * space.
     */
    private final int imageWidth;

    private final int imageHeight;

    /**
     * Copied, so later changes to the caller's rect do not leak in; used for the default selection
     * when no stored rect exists.
     */
    private final RectF gridSelection;

    /**
     * Draws the tiles and reports displayFrame(), the stage rect the image currently occupies;
     * every stage/image conversion goes through it.
     */
    private final PatternImportLegendCropCanvasView imageView;

    private final PatternImportLegendDimmingView dimmingView;

    /**
     * Positioned by its FrameLayout margins and size inside canvasCard, so those layout params
     * double as the selection's stage rect.
     */
    private final PatternImportLegendSelectionOverlay selectionOverlay;

    /**
     * Topmost transparent child of canvasCard that receives every touch for drag and pinch.
     */
    private FrameLayout touchLayer;

    private final FrameLayout canvasCard;

    private final PatternImportLegendCropHintPanel hintPanel;

    private LinearLayout root;

    private LinearLayout bodyRow;

    private final ProgressBar loadingBar;

    private final Button cancelBtn;

    private final Button confirmBtn;

    private final PatternImportSpanPinchGesture spanPinch;

    private final PatternImportLegendAnalysisProgressPanel progressPanel;

    private Listener listener;

    /**
     * Null until loading succeeds; most transform and selection methods do nothing while it is
     * null. Closed by releaseCropAssets.
     */
    private PatternImportLegendCropAssets cropAssets;

    /**
     * Guards against starting a second load from repeated onLayout calls; reset to false on every
     * failure so the next layout retries.
     */
    private boolean assetsLoadStarted;
    /**
     * Checked on the UI thread when a background load finishes, so assets arriving after dismiss
     * are closed instead of applied.
     */
    private boolean dismissed;
    private boolean wideLayoutEnabled;

    /**
     * Cleared when new assets are applied so the fit-to-viewport and default selection run once
     * per asset set.
     */
    private boolean didApplyInitialFit;

    private final Map<String, String> strings;

    /**
     * Passed to the encoder and checked again on the finished data URL.
     */
    private final int maxPayloadBytes;

    /**
     * Stage pixels per image pixel, always kept within minViewScale..maxViewScale by every setter.
     */
    private float viewScale = 1f;

    /**
     * Placeholder bounds until applyInitialFitIfNeeded replaces them with multiples of the fit
     * scale.
     */
    private float minViewScale = 0.3f;

    private float maxViewScale = 100f;

    /**
     * Offset in stage pixels from the centered position; the image's left edge is (viewWidth -
     * imageWidth * viewScale) / 2 + panOffsetX.
     */
    private float panOffsetX;

    private float panOffsetY;

    /**
     * Selection stage rect captured at ACTION_DOWN. MOVE and RESIZE apply the total finger delta
     * to it, not incremental deltas, so rounding does not accumulate.
     */
    private RectF dragOriginal = new RectF();

    /**
     * Null means no single-finger drag is active; pinchBegin and ACTION_UP/CANCEL clear it so
     * updateDrag ignores further moves.
     */
    private PointF dragStart;

    /**
     * The authoritative selection in image pixels; the overlay's stage layout is always derived
     * from it.
     */
    private final RectF imageSelectionRect = new RectF();
    private boolean hasImageSelection;

    private DragMode dragMode = DragMode.CREATE;

    /**
     * Edges being dragged in RESIZE mode, taken from the hit target at ACTION_DOWN.
     */
    private PatternImportLegendCropInteraction.ResizeFlags activeResizeFlags;

    /**
     * Pan at the start of a one-finger pan; panImage adds the total finger delta to it.
     */
    private float panStartOffsetX;

    private float panStartOffsetY;

    /**
     * displayFrame at the last full sync in ensurePreviewLayout. pushCanvasTransform empties it so
     * the next layout pass sees a change and re-syncs the overlay, clip and dimming.
     */
    private final RectF lastSyncedDrawRect = new RectF();
    /**
     * Overlay stage rect when a pinch or pan began; during the gesture the overlay is scaled and
     * translated relative to it.
     */
    private final RectF gestureSelectionBase = new RectF();
    /**
     * Starts at -1 so the first syncCanvasTransformIfNeeded always detects a change and pushes the
     * transform.
     */
    private float lastSyncedViewScale = -1f;

    private float lastSyncedPanX = 0f;

    private float lastSyncedPanY = 0f;

    /** Pinch 开始时的焦点。 */
    private float pinchStartFocusX;

    private float pinchStartFocusY;

    /**
     * Pan and scale at pinch start; each pinch update computes the new pan from these absolute
     * starting values, not from the previous update.
     */
    private float pinchStartPanX;
    private float pinchStartPanY;
    private float pinchStartScale;

    private final String projectId;

    /**
     * A null gridSelection becomes an empty rect, and a null projectId becomes "", which turns off
     * the per-project crop store.
     */
    PatternImportLegendCropView(
            Activity activity,
            PatternImportRegionDecoder decoder,
            File imageFile,
            int imageWidth,
            int imageHeight,
            RectF gridSelection,
            Map<String, String> strings,
            int maxPayloadBytes,
            String projectId
    ) {
        super(activity);
        this.activity = activity;
        this.decoder = decoder;
        this.imageFile = imageFile;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.gridSelection = gridSelection == null ? new RectF() : new RectF(gridSelection);
        this.strings = strings;
        this.maxPayloadBytes = maxPayloadBytes;
        this.projectId = projectId == null ? "" : projectId;
        this.canvasCard = new FrameLayout(activity);
        this.imageView = new PatternImportLegendCropCanvasView(activity);
        this.dimmingView = new PatternImportLegendDimmingView(activity);
        this.selectionOverlay = new PatternImportLegendSelectionOverlay(activity);
        this.hintPanel = new PatternImportLegendCropHintPanel(activity, strings);
        this.progressPanel = PatternImportRefineUIComponents.progressPanel(activity);
        this.loadingBar = new ProgressBar(activity);
        this.cancelBtn = new Button(activity);
        this.confirmBtn = new Button(activity);
        // Wires the pinch detector to this view's zoom state: it reads viewScale and calls back at
        // the begin, each update and the end of a pinch.
        this.spanPinch = new PatternImportSpanPinchGesture(new PatternImportSpanPinchGesture.Callback() {
            @Override
            public float pinchViewScale() {
                return viewScale;
            }

            @Override
            public void pinchBegin(float focusX, float focusY) {
                // Stops any one-finger drag so the first finger's moves are not applied as a drag
                // or pan after the pinch.
                dragStart = null;
                pinchStartPanX = panOffsetX;
                pinchStartPanY = panOffsetY;
                pinchStartScale = viewScale;
                pinchStartFocusX = focusX;
                pinchStartFocusY = focusY;
                // Captures the overlay's base rect at the current transform before the canvas
                // enters interaction mode; after this, applyViewTransformChanged only transforms
                // the overlay.
                prepareOverlayGestureBase();
                imageView.beginInteraction();
            }

            @Override
            public void pinchUpdate(float focusX, float focusY, float newScale) {
                applyPinchAbsolute(focusX, focusY, newScale);
            }

            @Override
            public void pinchEnd() {
                // Ends interaction first, so the following applyViewTransformChanged takes the
                // non-interacting branch and lays the overlay out properly with identity scale and
                // translation.
                imageView.endInteraction();
                resetSelectionOverlayTransform();
                applyViewTransformChanged();
            }

            @Override
            public void requestInvalidate() {
                applyViewTransformChanged();
            }
        });
        build();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Also re-enables the buttons and touch layer that confirmTapped disabled.
     */
    void hideAnalysisProgress() {
        progressPanel.dismiss();
        setInteractionEnabled(true);
    }

    void dismiss() {
        // Set before releasing, so a tile load that is still running closes its result when it
        // arrives.
        dismissed = true;
        releaseCropAssets();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Closes the tile assets and releases the canvas view's resources; safe to call when nothing
     * was loaded.
     */
    private void releaseCropAssets() {
        if (cropAssets != null) {
            cropAssets.close();
            cropAssets = null;
        }
        imageView.release();
    }

    /**
     * Builds the hierarchy: root (vertical) holds the top bar and bodyRow, and bodyRow holds the
     * weighted canvas card and the hint panel. bodyRow starts vertical; applyWideLayoutIfNeeded
     * rearranges it when the size or configuration changes.
     */
    private void build() {
        setBackgroundColor(PatternImportRefineTheme.pageBackground(getContext()));
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(root);
        PatternImportWindowInsets.applyOverlayRootPadding(
                root,
                dp(12),
                dp(8),
                dp(12),
                0
        );

        root.addView(buildTopBar());

        bodyRow = new LinearLayout(activity);
        bodyRow.setOrientation(LinearLayout.VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(bodyRow);
        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        canvasParams.bottomMargin = dp(12);
        bodyRow.addView(buildCanvasCard(), canvasParams);

        // The hint panel's height feeds the fallback viewport size, so its changes trigger a
        // relayout, posted to run after the current pass.
        hintPanel.setOnLayoutChange(() -> post(this::requestLayout));
        bodyRow.addView(hintPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(bodyRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        PatternImportWindowInsets.applyNavigationBarPadding(this, 0, 0, 0, 0);

        attachGestures();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyWideLayoutIfNeeded();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWideLayoutIfNeeded();
    }

    /**
     * Acts only when the wide state flips. Both children are removed and re-added so the new
     * orientation and LayoutParams apply. Wide mode puts the canvas (weighted width, 12dp end
     * margin) beside a fixed-width rail. Narrow mode puts the canvas (weighted height, 12dp bottom
     * margin) above a wrap-content hint panel.
     */
    private void applyWideLayoutIfNeeded() {
        boolean wide = PatternImportWideLayout.isWide(getContext());
        if (wide == wideLayoutEnabled) {
            return;
        }
        wideLayoutEnabled = wide;
        PatternImportWideLayout.logTransition(getContext(), wide, "LegendCrop");
        bodyRow.removeView(canvasCard);
        bodyRow.removeView(hintPanel);
        bodyRow.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                1f);
        canvasParams.bottomMargin = wide ? 0 : dp(12);
        if (wide) {
            canvasParams.setMarginEnd(dp(12));
        }
        bodyRow.addView(canvasCard, canvasParams);
        LinearLayout.LayoutParams railParams;
        if (wide) {
            railParams = new LinearLayout.LayoutParams(
                    PatternImportWideLayout.sideRailWidthPx(getContext()),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            railParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        bodyRow.addView(hintPanel, railParams);
        requestLayout();
    }

    /**
     * A FrameLayout lets the title center across the full bar width while the buttons overlay it
     * at START and END; the title's horizontal inset keeps its text clear of them.
     */
    private View buildTopBar() {
        FrameLayout bar = new FrameLayout(activity);
        PatternImportRefineUIComponents.clearContainerBackground(bar);
        int barPad = dimen(R.dimen.pattern_import_legend_crop_toolbar_pad_v);
        bar.setPadding(0, barPad, 0, barPad);

        // Each label falls back to the built-in text when strings lacks the key.
        styleNavButton(cancelBtn, strings.getOrDefault("legendCropCancel", "取消"), false);
        cancelBtn.setOnClickListener(v -> dismiss());

        TextView title = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(title);
        title.setText(strings.getOrDefault("legendCropTitle", "框选图例区域"));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(PatternImportRefineTheme.textPrimary(getContext()));
        int titleInsetH = dimen(R.dimen.pattern_import_legend_crop_toolbar_title_inset_h);
        title.setPadding(titleInsetH, 0, titleInsetH, 0);

        styleNavButton(confirmBtn, strings.getOrDefault("legendCropConfirm", "开始识别"), true);
        confirmBtn.setOnClickListener(v -> confirmTapped());

        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLp.gravity = Gravity.CENTER;
        bar.addView(title, titleLp);

        FrameLayout.LayoutParams cancelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cancelLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        bar.addView(cancelBtn, cancelLp);

        FrameLayout.LayoutParams confirmLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        confirmLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        bar.addView(confirmBtn, confirmLp);
        return bar;
    }

    /**
     * Primary buttons get white text on a rounded primary fill; secondary ones get a rounded
     * control fill with a 1dp border.
     */
    private void styleNavButton(Button button, String label, boolean primary) {
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        int padH = dimen(R.dimen.pattern_import_legend_crop_toolbar_btn_pad_h);
        button.setPadding(padH, dp(8), padH, dp(8));
        button.setMinHeight(dp(36));
        if (primary) {
            button.setTextColor(0xFFFFFFFF);
            PatternImportRefineTheme.applyControlRoundedRect(
                    button,
                    activity,
                    PatternImportRefineTheme.primary(getContext()),
                    10f
            );
        } else {
            button.setTextColor(PatternImportRefineTheme.textPrimary(getContext()));
            GradientDrawable drawable = PatternImportRefineTheme.roundedRect(
                    activity,
                    PatternImportRefineTheme.controlOnPage(getContext()),
                    10f
            );
            drawable.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
            PatternImportRefineTheme.applyControlBackground(button, drawable);
        }
    }

    /**
     * Child order sets drawing and touch order: image, dimming, selection overlay, touch layer,
     * then loading bar. Because touchLayer sits above the overlay, the overlay never gets touches,
     * and all hits are resolved by hitTest against selectionRect().
     */
    private View buildCanvasCard() {
        PatternImportRefineTheme.applyControlBackground(canvasCard, canvasCardBg());
        canvasCard.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Dimming and overlay stay hidden until a selection exists.
        dimmingView.setVisibility(View.GONE);
        canvasCard.addView(dimmingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        selectionOverlay.setVisibility(View.GONE);
        // WRAP_CONTENT is only a placeholder; layoutSelectionOnStage replaces these params with an
        // explicit size and margins.
        canvasCard.addView(selectionOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        touchLayer = new FrameLayout(activity);
        touchLayer.setBackgroundColor(0x00000000);
        canvasCard.addView(touchLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        loadingBar.getIndeterminateDrawable().setColorFilter(
                PatternImportRefineTheme.primary(getContext()),
                PorterDuff.Mode.SRC_IN
        );
        FrameLayout.LayoutParams loadLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadLp.gravity = Gravity.CENTER;
        canvasCard.addView(loadingBar, loadLp);

        return canvasCard;
    }

    /**
     * The pinch detector sees each event first; when it consumes one, handleTouch is skipped for
     * that event.
     */
    private void attachGestures() {
        touchLayer.setOnTouchListener((v, event) -> {
            updateParentScrollLock(event);
            if (spanPinch.onTouchEvent(event)) {
                return true;
            }
            return handleTouch(event);
        });
    }

    /**
     * Locks ancestors from intercepting on the first finger and on each extra finger, and unlocks
     * on ACTION_UP or CANCEL, so a scrolling parent cannot steal a drag or pinch mid-gesture.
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
     * Walks the whole ancestor chain, because any ancestor could otherwise intercept.
     */
    private void setParentScrollLocked(boolean locked) {
        ViewParent parent = touchLayer.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(locked);
            parent = parent.getParent();
        }
    }

    /**
     * Each layout pass may start the load and re-sync the preview once assets exist, which catches
     * size changes from rotation or wide-mode switches.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        startAssetsLoadIfNeeded();
        if (cropAssets != null && viewportWidth() > 1) {
            ensurePreviewLayout();
        }
    }

    /**
     * Loading waits for a viewport larger than 1px each way, so the initial fit has real
     * dimensions to work with.
     */
    private void startAssetsLoadIfNeeded() {
        if (assetsLoadStarted || cropAssets != null) {
            return;
        }
        int vw = viewportWidth();
        int vh = viewportHeight();
        if (vw <= 1 || vh <= 1) {
            return;
        }
        assetsLoadStarted = true;
        loadTileAssets();
    }

    /**
     * Before canvasCard is measured, estimates the width as this view's width minus 24dp, the
     * root's 12dp left and right padding.
     */
    private int viewportWidth() {
        if (canvasCard.getWidth() > 1) {
            return canvasCard.getWidth();
        }
        return Math.max(getWidth() - dp(24), 0);
    }

    /**
     * Fallback before measurement subtracts 120dp of chrome and, in narrow mode, the hint panel's
     * height, with a floor of 200dp. A 250dp-tall root gives 200dp.
     */
    private int viewportHeight() {
        if (canvasCard.getHeight() > 1) {
            return canvasCard.getHeight();
        }
        int rootHeight = getHeight();
        if (rootHeight <= 1) {
            return 0;
        }
        if (wideLayoutEnabled) {
            return Math.max(rootHeight - dp(120), dp(200));
        }
        return Math.max(rootHeight - hintPanel.getHeight() - dp(120), dp(200));
    }

    /**
     * Checks the file on the UI thread, then loads on a new thread and applies the result back on
     * the UI thread.
     */
    private void loadTileAssets() {
        loadingBar.setVisibility(View.VISIBLE);
        if (imageFile == null || !imageFile.isFile()) {
            assetsLoadStarted = false;
            loadingBar.setVisibility(View.GONE);
            Log.e(TAG, "tile assets load aborted: imageFile missing");
            showError(strings.getOrDefault("legendCropPreviewFailed", "无法加载图纸预览"));
            return;
        }
        new Thread(() -> {
            try {
                PatternImportLegendCropAssets assets = PatternImportLegendCropAssets.load(
                        getContext(),
                        imageFile,
                        imageWidth,
                        imageHeight
                );
                activity.runOnUiThread(() -> {
                    // The view may have been dismissed while loading; the assets are then closed
                    // instead of being kept.
                    if (dismissed) {
                        if (assets != null) {
                            assets.close();
                        }
                        return;
                    }
                    applyTileAssets(assets);
                });
            } catch (Exception e) {
                Log.e(TAG, "tile assets load failed path=" + imageFile.getAbsolutePath(), e);
                // Allows a retry on the next layout and shows the exception message, or a generic
                // one when it has none.
                activity.runOnUiThread(() -> {
                    assetsLoadStarted = false;
                    loadingBar.setVisibility(View.GONE);
                    showError(e.getMessage() != null ? e.getMessage() : "tile assets load failed");
                });
            }
        }).start();
    }

    /**
     * A null result or one missing its image info or tile navigator counts as a failure. On
     * success, the selection, pan and sync caches are reset, so the next ensurePreviewLayout fits
     * the image and pushes the transform from scratch.
     */
    private void applyTileAssets(PatternImportLegendCropAssets assets) {
        if (assets == null || assets.imageInfo == null || assets.tileNavigator == null) {
            assetsLoadStarted = false;
            loadingBar.setVisibility(View.GONE);
            showError(strings.getOrDefault("legendCropPreviewFailed", "无法加载图纸预览"));
            return;
        }
        cropAssets = assets;
        imageView.configure(assets.imageInfo, assets.tileNavigator);
        didApplyInitialFit = false;
        hasImageSelection = false;
        imageSelectionRect.setEmpty();
        selectionOverlay.setVisibility(View.GONE);
        dimmingView.setVisibility(View.GONE);
        panOffsetX = 0f;
        panOffsetY = 0f;
        lastSyncedViewScale = -1f;
        lastSyncedDrawRect.setEmpty();
        loadingBar.setVisibility(View.GONE);
        ensurePreviewLayout();
        Log.i(TAG, String.format(
                "tile assets applied image=%dx%d viewport=%dx%d card=%dx%d draw=%s",
                imageWidth,
                imageHeight,
                viewportWidth(),
                viewportHeight(),
                canvasCard.getWidth(),
                canvasCard.getHeight(),
                imageView.displayFrame()
        ));
    }

    /**
     * Re-posts itself until both the viewport and imageView have a real size. It then fits once
     * and pushes any pending transform. When the display frame has moved more than 0.5px on any
     * edge, it re-lays out the selection, clip and dimming and records the new frame.
     */
    private void ensurePreviewLayout() {
        if (cropAssets == null) {
            return;
        }
        if (viewportWidth() <= 1 || viewportHeight() <= 1) {
            post(this::ensurePreviewLayout);
            return;
        }
        if (imageView.getWidth() <= 1 || imageView.getHeight() <= 1) {
            post(this::ensurePreviewLayout);
            return;
        }
        applyInitialFitIfNeeded();
        syncCanvasTransformIfNeeded();

        RectF frame = imageView.displayFrame();
        boolean layoutChanged = frame.width() > 1f && !rectsNearlyEqual(frame, lastSyncedDrawRect, 0.5f);
        // Skipped during a gesture, because the overlay is then positioned by view transform
        // rather than layout.
        if (hasImageSelection && layoutChanged && !imageView.isInteracting()) {
            syncSelectionToStage();
        }
        if (layoutChanged) {
            updateSelectionClip();
            updateDimming();
            lastSyncedDrawRect.set(frame);
        }
    }

    /**
     * Fit scale is the smaller of the viewport-to-image ratios. A 1000x800 viewport and a
     * 4000x2000 image give min(0.25, 0.4) = 0.25, so the zoom range becomes 0.075..25. The pan
     * offsets were zeroed in applyTileAssets, so the image opens centered.
     */
    private void applyInitialFitIfNeeded() {
        if (didApplyInitialFit || cropAssets == null) {
            return;
        }
        int vw = viewportWidth();
        int vh = viewportHeight();
        if (vw <= 1 || vh <= 1 || imageView.getWidth() <= 1 || imageView.getHeight() <= 1) {
            return;
        }
        float fitScale = Math.min((float) vw / imageWidth, (float) vh / imageHeight);
        minViewScale = fitScale * MIN_ZOOM_FACTOR;
        maxViewScale = fitScale * MAX_ZOOM_FACTOR;
        // Fit the whole drawing on open.
        applyViewScale(fitScale);
        // Runs after the scale is applied, so setImageSelection maps the rect through the fitted
        // display frame.
        applyDefaultSelection();
        didApplyInitialFit = true;
        Log.i(TAG, String.format(
                "initial fit scale=%.3f view=%dx%d draw=%s",
                viewScale,
                vw,
                vh,
                imageView.displayFrame()
        ));
    }

    /**
     * Does nothing once a selection exists, so a user's rectangle is never overwritten.
     */
    private void applyDefaultSelection() {
        if (hasImageSelection || cropAssets == null) {
            return;
        }
        setImageSelection(clampImageRect(resolveInitialImageSelection()));
    }

    /**
     * A rect stored for this project takes precedence; otherwise the default is derived from the
     * grid selection. Image size is passed for both the reference and the target size.
     */
    private RectF resolveInitialImageSelection() {
        if (!projectId.isEmpty()) {
            PatternImportLegendCropLocalStore.ImageCropRect stored =
                    PatternImportLegendCropLocalStore.readImageCropRect(activity, projectId);
            if (stored != null) {
                return stored.toRectF();
            }
        }
        return PatternImportLegendCropDefaultSelection.rect(
                gridSelection,
                imageWidth,
                imageHeight,
                imageWidth,
                imageHeight
        );
    }

    /**
     * Clamps to the zoom range and leaves the pan untouched.
     */
    private void applyViewScale(float newScale) {
        if (cropAssets == null) {
            return;
        }
        viewScale = Math.max(minViewScale, Math.min(maxViewScale, newScale));
        applyViewTransformChanged();
    }

    /**
     * Zooms while keeping the image point under the pivot fixed. With view 1000, image 2000, old
     * scale 0.5 and pan 0, the base is 0, so a pivot at 250 maps to image x=500. At scale 1, the
     * pan becomes 250 - 500 + 500 = 250, and the base (-500 + 250 = -250) maps 250 back to 500.
     */
    private void zoomAt(float pivotX, float pivotY, float newScale) {
        if (cropAssets == null) {
            return;
        }
        float oldScale = viewScale;
        float clamped = Math.max(minViewScale, Math.min(maxViewScale, newScale));
        // Ignores changes below 0.0001, which also covers a request outside the range when already
        // at the limit.
        if (Math.abs(clamped - oldScale) < 0.0001f) {
            return;
        }
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        // Without a measured canvas there is no pivot geometry, so only the scale changes.
        if (vw <= 1 || vh <= 1) {
            viewScale = clamped;
            applyViewTransformChanged();
            return;
        }
        float baseX = (vw - imageWidth * oldScale) / 2f + panOffsetX;
        float baseY = (vh - imageHeight * oldScale) / 2f + panOffsetY;
        float sampleX = (pivotX - baseX) / oldScale;
        float sampleY = (pivotY - baseY) / oldScale;
        panOffsetX = pivotX - sampleX * clamped - (vw - imageWidth * clamped) / 2f;
        panOffsetY = pivotY - sampleY * clamped - (vh - imageHeight * clamped) / 2f;
        viewScale = clamped;
        applyViewTransformChanged();
    }

    /**
     * Each pan is computed from the pinch-start focus, pan and scale plus the current focus, so
     * every update is absolute and small detector jitter does not accumulate.
     */
    private void applyPinchAbsolute(float nowX, float nowY, float newScale) {
        if (cropAssets == null) {
            return;
        }
        float clamped = Math.max(minViewScale, Math.min(maxViewScale, newScale));
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        if (vw <= 1 || vh <= 1) {
            viewScale = clamped;
            applyViewTransformChanged();
            return;
        }
        panOffsetX = PatternImportPinchViewportMath.legendPanOffset(
                nowX,
                vw,
                imageWidth,
                pinchStartFocusX,
                pinchStartPanX,
                pinchStartScale,
                clamped
        );
        panOffsetY = PatternImportPinchViewportMath.legendPanOffset(
                nowY,
                vh,
                imageHeight,
                pinchStartFocusY,
                pinchStartPanY,
                pinchStartScale,
                clamped
        );
        viewScale = clamped;
        applyViewTransformChanged();
    }

    /**
     * During interaction, pushes the transform to the canvas and only transforms the overlay
     * visually. Otherwise, syncs the canvas, clears any overlay transform, re-lays out the
     * selection from image coordinates, and refreshes the clip and dimming.
     */
    private void applyViewTransformChanged() {
        if (imageView.isInteracting()) {
            pushCanvasTransform();
            syncSelectionVisualDuringGesture();
            return;
        }
        syncCanvasTransformIfNeeded();
        resetSelectionOverlayTransform();
        if (hasImageSelection) {
            syncSelectionToStage();
        }
        selectionOverlay.setRenderScale(1f);
        updateSelectionClip();
        updateDimming();
    }

    /**
     * Avoids a relayout per gesture frame by scaling the overlay about its top-left and
     * translating it. A base of 100x50 at (20,30) and a target of 200x100 at (10,40) give scale 2
     * and translation (-10,10). The dimming hole follows the target directly.
     */
    private void syncSelectionVisualDuringGesture() {
        if (!hasImageSelection) {
            return;
        }
        RectF target = imageToStageRect(imageSelectionRect);
        float baseW = gestureSelectionBase.width();
        float baseH = gestureSelectionBase.height();
        // A base of 1px or less would make the scale ratio meaningless, so the overlay is left as
        // is.
        if (baseW <= 1f || baseH <= 1f) {
            return;
        }
        selectionOverlay.setPivotX(0f);
        selectionOverlay.setPivotY(0f);
        selectionOverlay.setScaleX(target.width() / baseW);
        selectionOverlay.setScaleY(target.height() / baseH);
        selectionOverlay.setTranslationX(target.left - gestureSelectionBase.left);
        selectionOverlay.setTranslationY(target.top - gestureSelectionBase.top);
        selectionOverlay.setImageClipBounds(imageView.displayFrame());
        if (target.width() <= 1f || target.height() <= 1f) {
            dimmingView.clearHole();
            dimmingView.setVisibility(View.GONE);
        } else {
            dimmingView.setVisibility(View.VISIBLE);
            dimmingView.setHole(target);
            selectionOverlay.invalidate();
            dimmingView.invalidate();
        }
    }

    /**
     * Forces a fresh canvas transform and overlay layout so gestureSelectionBase matches the
     * overlay's actual layout rect before any gesture transform.
     */
    private void prepareOverlayGestureBase() {
        if (!hasImageSelection) {
            return;
        }
        resetSelectionOverlayTransform();
        pushCanvasTransform();
        syncSelectionToStage();
        gestureSelectionBase.set(imageToStageRect(imageSelectionRect));
    }

    private void resetSelectionOverlayTransform() {
        selectionOverlay.setScaleX(1f);
        selectionOverlay.setScaleY(1f);
        selectionOverlay.setTranslationX(0f);
        selectionOverlay.setTranslationY(0f);
    }

    /** 把当前缩放与平移推送给 Canvas 重绘。 */
    private void pushCanvasTransform() {
        if (cropAssets == null) {
            return;
        }
        // Records what was pushed so syncCanvasTransformIfNeeded can skip redundant pushes.
        lastSyncedViewScale = viewScale;
        lastSyncedPanX = panOffsetX;
        lastSyncedPanY = panOffsetY;
        imageView.setViewTransform(viewScale, panOffsetX, panOffsetY);
        lastSyncedDrawRect.setEmpty();
    }

    /**
     * Pushes only when the scale moved by at least 0.0001 or either pan moved by at least 0.5
     * stage pixels; returns whether it pushed.
     */
    private boolean syncCanvasTransformIfNeeded() {
        if (cropAssets == null) {
            return false;
        }
        boolean transformChanged =
                Math.abs(lastSyncedViewScale - viewScale) >= 0.0001f
                        || Math.abs(lastSyncedPanX - panOffsetX) >= 0.5f
                        || Math.abs(lastSyncedPanY - panOffsetY) >= 0.5f;
        if (!transformChanged) {
            return false;
        }
        pushCanvasTransform();
        return true;
    }

    /**
     * Clamps to the image bounds, then lays out the overlay and dimming from the stored rect.
     */
    private void setImageSelection(RectF imageRect) {
        imageSelectionRect.set(clampImageRect(imageRect));
        hasImageSelection = true;
        selectionOverlay.setVisibility(View.VISIBLE);
        syncSelectionToStage();
        updateDimming();
    }

    /**
     * Clamps the stage rect to the display frame, converts it to image pixels and clamps again,
     * then re-derives the overlay from that stored rect, so what is shown always matches
     * imageSelectionRect.
     */
    private void layoutSelectionFromStage(RectF stageRect) {
        if (cropAssets == null) {
            return;
        }
        RectF draw = clampToImage(stageRect);
        imageSelectionRect.set(clampImageRect(stageToImageRect(draw)));
        hasImageSelection = true;
        selectionOverlay.setVisibility(View.VISIBLE);
        syncSelectionToStage();
    }

    /** Image rect → stage pixels via the draw frame. */
    private void syncSelectionToStage() {
        if (!hasImageSelection || cropAssets == null) {
            return;
        }
        layoutSelectionOnStage(imageToStageRect(imageSelectionRect));
    }

    /**
     * Rounds to whole pixels and skips setLayoutParams when nothing changed, to avoid needless
     * layout passes during drags.
     */
    private void layoutSelectionOnStage(RectF stageRect) {
        RectF draw = clampToImage(stageRect);
        int left = Math.round(draw.left);
        int top = Math.round(draw.top);
        int width = Math.round(draw.width());
        int height = Math.round(draw.height());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) selectionOverlay.getLayoutParams();
        if (lp != null
                && lp.leftMargin == left
                && lp.topMargin == top
                && lp.width == width
                && lp.height == height) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        selectionOverlay.setLayoutParams(params);
        updateSelectionClip();
    }

    private void updateSelectionClip() {
        selectionOverlay.setImageClipBounds(imageView.displayFrame());
    }

    /**
     * Reads the selection back from the overlay's margins and size. When the params' width or
     * height is not positive, such as the initial WRAP_CONTENT, it uses the measured size instead.
     */
    private RectF selectionRect() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) selectionOverlay.getLayoutParams();
        float w = lp.width > 0 ? lp.width : selectionOverlay.getWidth();
        float h = lp.height > 0 ? lp.height : selectionOverlay.getHeight();
        return new RectF(lp.leftMargin, lp.topMargin, lp.leftMargin + w, lp.topMargin + h);
    }

    /**
     * Scales by display frame size over image size, then offsets by the frame origin. A frame at
     * left 100, 500px wide, for a 2000px image gives 0.25, so image x=400 lands at stage 200.
     */
    private RectF imageToStageRect(RectF imageRect) {
        RectF draw = imageView.displayFrame();
        float scaleX = draw.width() / imageWidth;
        float scaleY = draw.height() / imageHeight;
        return new RectF(
                draw.left + imageRect.left * scaleX,
                draw.top + imageRect.top * scaleY,
                draw.left + imageRect.right * scaleX,
                draw.top + imageRect.bottom * scaleY
        );
    }

    /**
     * Inverse of imageToStageRect; the 0.0001 floor prevents division by zero before the frame has
     * a size.
     */
    private RectF stageToImageRect(RectF stageRect) {
        RectF draw = imageView.displayFrame();
        float scaleX = imageWidth / Math.max(draw.width(), 0.0001f);
        float scaleY = imageHeight / Math.max(draw.height(), 0.0001f);
        return new RectF(
                (stageRect.left - draw.left) * scaleX,
                (stageRect.top - draw.top) * scaleY,
                (stageRect.right - draw.left) * scaleX,
                (stageRect.bottom - draw.top) * scaleY
        );
    }

    /**
     * Uses the overlay's layout rect, not its gesture transform; a selection 1px or less on either
     * side hides the dimming.
     */
    private void updateDimming() {
        if (!hasImageSelection) {
            dimmingView.clearHole();
            dimmingView.setVisibility(View.GONE);
            return;
        }
        RectF selection = selectionRect();
        if (selection.width() <= 1f || selection.height() <= 1f) {
            dimmingView.clearHole();
            dimmingView.setVisibility(View.GONE);
            return;
        }
        dimmingView.setVisibility(View.VISIBLE);
        dimmingView.setHole(selection);
    }

    private static boolean rectsNearlyEqual(RectF a, RectF b, float epsilon) {
        return Math.abs(a.left - b.left) < epsilon
                && Math.abs(a.top - b.top) < epsilon
                && Math.abs(a.right - b.right) < epsilon
                && Math.abs(a.bottom - b.bottom) < epsilon;
    }

    /**
     * Returns false without assets so touches are not consumed. ACTION_UP and CANCEL end a pan's
     * interaction mode and re-lay out the overlay; every drag ends by clearing dragStart.
     */
    private boolean handleTouch(MotionEvent event) {
        if (cropAssets == null) {
            return false;
        }
        PointF p = toCanvasPoint(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(p);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateDrag(p);
                // Pans refresh dimming through applyViewTransformChanged, and during interaction
                // the gesture path already moves the hole.
                if (dragMode != DragMode.PAN_IMAGE && !imageView.isInteracting()) {
                    updateDimming();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == DragMode.PAN_IMAGE) {
                    imageView.endInteraction();
                    resetSelectionOverlayTransform();
                    applyViewTransformChanged();
                }
                dragStart = null;
                return true;
            default:
                return false;
        }
    }

    /**
     * Raw screen coordinates minus canvasCard's screen position give points in the same space as
     * the overlay's margins. getRawX/getRawY report the event's first pointer.
     */
    private PointF toCanvasPoint(MotionEvent event) {
        int[] loc = new int[2];
        canvasCard.getLocationOnScreen(loc);
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        return new PointF(rawX - loc[0], rawY - loc[1]);
    }

    /**
     * With no selection, starts CREATE from a zero-size rect; clampRectWithin collapses that to
     * the frame's top-left. Later CREATE moves rebuild the rect from dragStart, so the collapse
     * does not affect the drag. With a selection, the hit target picks MOVE, RESIZE or PAN_IMAGE.
     */
    private void beginDrag(PointF p) {
        dragStart = p;
        if (!hasImageSelection) {
            dragMode = DragMode.CREATE;
            layoutSelectionFromStage(new RectF(p.x, p.y, p.x, p.y));
        } else {
            PatternImportLegendCropInteraction.DragTarget hit =
                    PatternImportLegendCropInteraction.hitTest(p, selectionRect(), 1f);
            dragMode = dragModeFor(hit);
            if (dragMode == DragMode.CREATE) {
                dragMode = DragMode.PAN_IMAGE;
            }
            if (dragMode == DragMode.RESIZE) {
                activeResizeFlags = PatternImportLegendCropInteraction.resizeFlags(hit);
            }
        }
        // Captured after the mode is chosen, so MOVE and RESIZE start from the overlay's current
        // stage rect.
        dragOriginal = selectionRect();
        if (dragMode == DragMode.PAN_IMAGE) {
            beginPanImage();
        }
        updateDimming();
    }

    /**
     * MOVE maps directly; NONE and any target without resize flags pan the image, and targets with
     * resize flags resize.
     */
    private DragMode dragModeFor(PatternImportLegendCropInteraction.DragTarget hit) {
        switch (hit) {
            case MOVE:
                return DragMode.MOVE;
            case NONE:
                return DragMode.PAN_IMAGE;
            default:
                if (PatternImportLegendCropInteraction.resizeFlags(hit) != null) {
                    return DragMode.RESIZE;
                }
                return DragMode.PAN_IMAGE;
        }
    }

    /**
     * Dispatches on the mode fixed at ACTION_DOWN; ignored when no drag is active.
     */
    private void updateDrag(PointF p) {
        if (dragStart == null) {
            return;
        }
        switch (dragMode) {
            case CREATE:
                layoutSelectionFromStage(rectFrom(dragStart, p));
                break;
            case MOVE:
                float dx = p.x - dragStart.x;
                float dy = p.y - dragStart.y;
                RectF moved = new RectF(dragOriginal);
                moved.offset(dx, dy);
                // Clamping keeps the size and shifts the rect back inside the display frame, so
                // dragging past an edge stops at the edge.
                layoutSelectionFromStage(clampMove(moved));
                break;
            case PAN_IMAGE:
                panImage(p);
                break;
            case RESIZE:
                layoutSelectionFromStage(resizedRect(p));
                break;
            default:
                break;
        }
    }

    /**
     * Saves the pan origin, snapshots the overlay base, then enters interaction mode, so
     * applyViewTransformChanged uses the lightweight gesture path.
     */
    private void beginPanImage() {
        panStartOffsetX = panOffsetX;
        panStartOffsetY = panOffsetY;
        prepareOverlayGestureBase();
        imageView.beginInteraction();
    }

    /**
     * Absolute from the pan origin, so each move event sets the pan directly rather than adding to
     * it.
     */
    private void panImage(PointF p) {
        float dx = p.x - dragStart.x;
        float dy = p.y - dragStart.y;
        panOffsetX = panStartOffsetX + dx;
        panOffsetY = panStartOffsetY + dy;
        applyViewTransformChanged();
    }

    /**
     * Moves only the flagged edges by the total finger delta. Flags right and bottom, original
     * (100,100,200,150) and delta (+30,-80) give (100,100,230,70), which normalizes to
     * (100,70,230,100).
     */
    private RectF resizedRect(PointF p) {
        if (activeResizeFlags == null || dragStart == null) {
            return dragOriginal;
        }
        RectF result = new RectF(dragOriginal);
        float dx = p.x - dragStart.x;
        float dy = p.y - dragStart.y;
        if (activeResizeFlags.left) {
            result.left += dx;
        }
        if (activeResizeFlags.right) {
            result.right += dx;
        }
        if (activeResizeFlags.top) {
            result.top += dy;
        }
        if (activeResizeFlags.bottom) {
            result.bottom += dy;
        }
        return clampToImage(normalizeMinSize(result));
    }

    /**
     * Swaps inverted edges so a drag past the opposite side flips the rect, then enforces a 10
     * stage-pixel minimum by pushing the right or bottom edge out.
     */
    private RectF normalizeMinSize(RectF rect) {
        RectF result = new RectF(rect);
        if (result.width() < 0) {
            float tmp = result.left;
            result.left = result.right;
            result.right = tmp;
        }
        if (result.height() < 0) {
            float tmp = result.top;
            result.top = result.bottom;
            result.bottom = tmp;
        }
        if (result.width() < 10) {
            result.right = result.left + 10;
        }
        if (result.height() < 10) {
            result.bottom = result.top + 10;
        }
        return result;
    }

    /**
     * Clamps to the full image in image pixels.
     */
    private RectF clampImageRect(RectF imageRect) {
        RectF bounds = new RectF(0f, 0f, imageWidth, imageHeight);
        return clampRectWithin(imageRect, bounds);
    }

    /**
     * Clamps to the image's current on-screen frame in stage pixels.
     */
    private RectF clampToImage(RectF rect) {
        return clampRectWithin(rect, imageView.displayFrame());
    }

    /**
     * Caps the size to the bounds, then shifts the position inside. Bounds (0,0,100,100) and rect
     * (80,10,130,40) give (50,10,100,40). Bounds 1px or less return a copy unchanged, and a result
     * 1px or less collapses to a zero-size rect at the bounds' top-left.
     */
    private static RectF clampRectWithin(RectF rect, RectF bounds) {
        if (bounds.width() <= 1f || bounds.height() <= 1f) {
            return new RectF(rect);
        }
        float width = Math.min(Math.max(rect.width(), 0f), bounds.width());
        float height = Math.min(Math.max(rect.height(), 0f), bounds.height());
        if (width <= 1f || height <= 1f) {
            return new RectF(bounds.left, bounds.top, bounds.left, bounds.top);
        }
        float left = Math.min(Math.max(rect.left, bounds.left), bounds.right - width);
        float top = Math.min(Math.max(rect.top, bounds.top), bounds.bottom - height);
        return new RectF(left, top, left + width, top + height);
    }

    private RectF clampMove(RectF rect) {
        return clampToImage(rect);
    }

    private RectF rectFrom(PointF a, PointF b) {
        return new RectF(
                Math.min(a.x, b.x),
                Math.min(a.y, b.y),
                Math.max(a.x, b.x),
                Math.max(a.y, b.y)
        );
    }

    /**
     * Requires more than 8 image pixels on each side and an acceptable area. It then disables
     * interaction, shows progress and encodes on a new thread; crop is a separate copy, so the
     * worker does not read the live selection.
     */
    private void confirmTapped() {
        RectF crop = imageCropRect();
        if (crop == null || crop.width() <= 8 || crop.height() <= 8) {
            showError(strings.getOrDefault("legendCropSelectRequired", "请先框选图例区域"));
            return;
        }
        if (PatternImportLegendCropValidation.isAreaTooLarge(crop.width(), crop.height(), imageWidth, imageHeight)) {
            showError(strings.getOrDefault("legendCropTooLarge", "选区过大"));
            return;
        }
        setInteractionEnabled(false);
        progressPanel.presentOn(this);
        progressPanel.update(0.08f, strings.getOrDefault("preparingLegendCrop", "正在裁剪图例区域…"));
        new Thread(() -> encodeCrop(crop)).start();
    }

    /**
     * Rounds the rect and clips it to the image before decoding. After the payload check, it
     * writes the cache and, when a project id exists, stores the rect and image bytes for reuse as
     * the next default. Any exception, whatever the cause, hides progress, re-enables interaction
     * and shows the too-large message.
     */
    private void encodeCrop(RectF imageRect) {
        try {
            Rect region = new Rect(
                    Math.max(0, Math.round(imageRect.left)),
                    Math.max(0, Math.round(imageRect.top)),
                    Math.min(imageWidth, Math.round(imageRect.right)),
                    Math.min(imageHeight, Math.round(imageRect.bottom))
            );
            int sampleSize = 1;
            Bitmap cropBitmap = decoder.decode(region, sampleSize);
            Log.i(TAG, String.format(
                    "encodeCrop decode sample=1 crop=%s out=%dx%d",
                    region,
                    cropBitmap.getWidth(),
                    cropBitmap.getHeight()
            ));
            PatternImportLegendCropExport.Encoded encoded = PatternImportLegendCropExport.encode(cropBitmap, maxPayloadBytes);
            String dataUrl = "data:" + encoded.mimeType + ";base64,"
                    + Base64.encodeToString(encoded.data, Base64.NO_WRAP);
            if (PatternImportLegendCropValidation.isPayloadTooLarge(dataUrl, maxPayloadBytes)) {
                throw new IllegalStateException(
                        "payload too large bytes="
                                + PatternImportLegendCropValidation.base64ByteSize(dataUrl)
                                + " limit="
                                + maxPayloadBytes
                );
            }
            // Cache and store writes happen before the UI post, so they are done by the time
            // onConfirm runs.
            PatternImportLegendCropCache.write(activity, encoded.data, encoded.fileExtension);
            if (!projectId.isEmpty()) {
                PatternImportLegendCropLocalStore.saveImageCropRect(activity, projectId, imageRect);
                PatternImportLegendCropLocalStore.saveOverlayPng(activity, projectId, encoded.data);
            }
            // Progress moves to the analysis stage before the listener is told, and the panel
            // stays visible for the caller's analysis.
            activity.runOnUiThread(() -> {
                progressPanel.update(0.28f, strings.getOrDefault("analyzingLegend", "正在解析图例颜色…"));
                if (listener != null) {
                    listener.onConfirm(dataUrl);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "encodeCrop failed", e);
            activity.runOnUiThread(() -> {
                hideAnalysisProgress();
                showError(strings.getOrDefault("legendCropTooLarge", "选区过大"));
            });
        }
    }

    /**
     * RectF.intersect leaves the rect unchanged when it does not overlap the image, so the
     * positive-size check is what rejects an empty result.
     */
    private RectF imageCropRect() {
        if (!hasImageSelection) {
            return null;
        }
        RectF crop = new RectF(imageSelectionRect);
        crop.intersect(0f, 0f, imageWidth, imageHeight);
        return crop.width() > 0f && crop.height() > 0f ? crop : null;
    }

    /**
     * A disabled view does not pass events to its OnTouchListener, so disabling touchLayer also
     * stops drag and pinch.
     */
    private void setInteractionEnabled(boolean enabled) {
        cancelBtn.setEnabled(enabled);
        confirmBtn.setEnabled(enabled);
        if (touchLayer != null) {
            touchLayer.setEnabled(enabled);
        }
    }

    private void showError(String message) {
        PatternImportErrorDialog.present(activity, "提示", message);
    }

    /**
     * Rounded card background with an 18dp radius and a 1dp theme border.
     */
    private GradientDrawable canvasCardBg() {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(18));
        d.setColor(PatternImportRefineTheme.canvasBackground(getContext()));
        d.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
        return d;
    }

    private int dp(int value) {
        return PatternImportRefineTheme.dp(getContext(), value);
    }

    private int dimen(int resId) {
        return Math.round(getResources().getDimension(resId));
    }

    /** 选区外压暗。 */
    private static final class PatternImportLegendDimmingView extends View {

        /**
         * Paints a translucent black layer over the whole view except the hole rect, which is in
         * canvasCard stage coordinates.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path path = new Path();

        private final RectF hole = new RectF();

        PatternImportLegendDimmingView(Context context) {
            super(context);
            PatternImportRefineUIComponents.clearContainerBackground(this);
            paint.setColor(0x66000000);
            paint.setStyle(Paint.Style.FILL);
        }

        void setHole(RectF rect) {
            hole.set(rect);
            invalidate();
        }

        void clearHole() {
            hole.setEmpty();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws nothing without a hole larger than 1px, so an empty selection leaves the image
            // undimmed.
            if (hole.isEmpty() || getWidth() <= 1 || getHeight() <= 1) {
                return;
            }
            if (hole.width() <= 1f || hole.height() <= 1f) {
                return;
            }
            path.reset();
            // With EVEN_ODD fill, points inside both the full rect and the hole are left unfilled,
            // so only the area outside the selection is darkened.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
            path.addRect(hole, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }

}
