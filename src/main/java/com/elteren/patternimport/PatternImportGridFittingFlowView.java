/*
 * Hosts a two-step grid-fitting page: the user first aligns a pixel grid on the pattern image,
 * then crops the cell range to recognize, with a drawing canvas above (or beside) a bottom sheet
 * of controls. The outer code drives it through a phase (waiting, building, ready, error) set by
 * setIndexBuildProgress, setPickError and setImageInfo, and the step panels appear only once the
 * phase is ready. Canvas and panel callbacks all funnel into refreshMetrics, which pushes the
 * canvas's current grid and crop numbers back into both panels. Layout switches between stacked
 * and side-rail modes depending on the wide-layout check, and onMeasure sizes the sheet and canvas
 * by hand in stacked mode.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

/**
 * Grid-fitting page:
 * step 1 grid align + step 2 boundary crop inside one pattern-fitting page.
 */
class PatternImportGridFittingFlowView extends FrameLayout {

    /**
     * Receives cancel and continue events; confirmCrop hands it the final column count, row count,
     * selection and performance tier.
     */
    private final PatternImportFlowView.Listener listener;
    private final PatternImportDeviceCapabilities deviceCaps;
    /**
     * Starts false, so the first narrow-layout check makes no change and keeps the stacked layout
     * params set in the constructor.
     */
    private boolean wideLayoutEnabled;

    private final LinearLayout column;
    private final PatternImportGridFittingCanvasView canvasView;
    private final FrameLayout canvasWrapper;
    private final PatternImportRecognitionAdSlot recognitionAdSlot;
    private final PatternImportClampedHeightLayout sheetView;
    private final NestedScrollView sheetScroll;
    private final LinearLayout sheetContent;
    private final TextView titleView;
    private final TextView subtitleView;
    private final PatternImportGridFittingAlignPanel alignPanel;
    private final PatternImportGridFittingCropPanel cropPanel;
    private final LinearLayout headerView;

    /**
     * Current step within the ready phase; it only takes effect on screen when phase is READY.
     */
    private Step step = Step.ALIGN;
    private Phase phase = Phase.waiting();
    /**
     * Set by setRecognitionRunning; makes Back and Cancel route to the recognition-cancel callback
     * and compacts the crop panel.
     */
    private boolean recognizing;

    /**
     * Uses the default nudge step sizes from the geometry constants for the crosshair offset and
     * size buttons.
     */
    PatternImportGridFittingFlowView(
            Context context,
            PatternImportFlowView.Listener listener
    ) {
        this(context, listener, PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_OFFSET_NUDGE_PX,
                PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_SIZE_NUDGE_PX);
    }

    PatternImportGridFittingFlowView(
            Context context,
            PatternImportFlowView.Listener listener,
            float offsetNudgePx,
            float sizeNudgePx
    ) {
        super(context);
        this.listener = listener;
        this.deviceCaps = PatternImportDeviceCapabilities.current(context);

        column = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(column);
        column.setOrientation(LinearLayout.VERTICAL);

        canvasView = new PatternImportGridFittingCanvasView(context);
        canvasWrapper = new FrameLayout(context);
        canvasWrapper.addView(canvasView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Added after the canvas so it sits on top of it in the same frame; it is shown in place
        // of the canvas while recognition runs with the feed enabled.
        recognitionAdSlot = new PatternImportRecognitionAdSlot(context);
        canvasWrapper.addView(recognitionAdSlot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        canvasView.setListener(new PatternImportGridFittingCanvasView.Listener() {
            @Override
            public void onAlignChanged() {
                refreshMetrics();
            }

            @Override
            public void onCropChanged() {
                refreshMetrics();
            }
        });

        sheetView = buildSheet(context);
        sheetScroll = new NestedScrollView(context);
        PatternImportRefineUIComponents.clearContainerBackground(sheetScroll);
        sheetScroll.setFillViewport(false);
        sheetScroll.setClipToPadding(false);
        sheetScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sheetContent = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(sheetContent);
        sheetContent.setOrientation(LinearLayout.VERTICAL);
        sheetContent.setGravity(Gravity.TOP);

        titleView = headerText(context, 14f, PatternImportRefineTheme.textPrimary(context), true);
        subtitleView = headerText(context, 10f, PatternImportRefineTheme.textSecondary(context), false);
        alignPanel = new PatternImportGridFittingAlignPanel(context, offsetNudgePx, sizeNudgePx);
        cropPanel = new PatternImportGridFittingCropPanel(context);
        headerView = new LinearLayout(context);
        // Initial tier comes from the saved preference, resolved against the tier recommended for
        // this device; it is set before the change listener is attached, so startup neither
        // refreshes metrics nor writes the preference back.
        cropPanel.getSlider().setProgress(
                PatternImportSemiAutoFlowPrefs.resolveTier(
                        context,
                        PatternImportRecognitionPerformance.recommendTier(deviceCaps)
                )
        );
        // Every progress change refreshes the hint text, but only user drags, and the end of any
        // drag, save the tier.
        cropPanel.getSlider().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshMetrics();
                if (fromUser) {
                    persistPerformanceTier();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                refreshMetrics();
                persistPerformanceTier();
            }
        });
        buildSheetContent(context);
        sheetScroll.addView(sheetContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        sheetView.addView(sheetScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Adds the bottom padding plus window insets to the scroll, and scrolls the focused view
        // back into sight when the insets change.
        PatternImportWindowInsets.applySheetScrollInsets(
                sheetScroll,
                0,
                0,
                0,
                dimen(R.dimen.pattern_import_grid_fitting_sheet_pad_bottom),
                this::scrollFocusedIntoView
        );

        // Zero height with weight 1 makes the canvas take whatever height the sheet leaves in the
        // stacked layout.
        column.addView(canvasWrapper, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        column.addView(sheetView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Inset-aware padding on the column keeps the canvas off the screen edges on the sides and
        // top but not the bottom, so the sheet sits flush with the bottom edge.
        PatternImportWindowInsets.applyOverlayRootPadding(
                column,
                dimen(R.dimen.pattern_import_grid_fitting_canvas_margin_h),
                dimen(R.dimen.pattern_import_grid_fitting_canvas_margin_top),
                dimen(R.dimen.pattern_import_grid_fitting_canvas_margin_h),
                0
        );
        addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Panels are wired and the phase applied last, after every child exists, because syncPhase
        // and refreshStepUi touch the panels, header and canvas.
        wirePanels();
        syncPhase();
        refreshStepUi();
        applyThemeAppearance();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyThemeAppearance();
        // Re-checked on attach, resize and configuration change, since any of these can flip the
        // wide-layout result.
        applyWideLayoutIfNeeded();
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
     * Switches between a vertical stack (canvas over sheet) and a horizontal split (canvas beside
     * a fixed-width side rail). Fill-viewport and the align panel's wide flag are refreshed on
     * every call; the orientation, clamp, sheet background and layout params change only when the
     * wide state actually flips.
     */
    private void applyWideLayoutIfNeeded() {
        boolean wide = PatternImportWideLayout.isWide(getContext());
        sheetScroll.setFillViewport(!wide);
        alignPanel.setWideLayout(wide);
        if (wide == wideLayoutEnabled) {
            return;
        }
        wideLayoutEnabled = wide;
        PatternImportWideLayout.logTransition(getContext(), wide, "GridFitting");

        column.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The height clamp is only used in the stacked layout; in wide mode the sheet fills the
        // full height of the rail.
        sheetView.setClampEnabled(!wide);
        // Redrawn because the corner shape depends on wideLayoutEnabled, which has just changed.
        applySheetTheme(getContext());

        LinearLayout.LayoutParams canvasLp =
                (LinearLayout.LayoutParams) canvasWrapper.getLayoutParams();
        LinearLayout.LayoutParams sheetLp =
                (LinearLayout.LayoutParams) sheetView.getLayoutParams();
        if (wide) {
            canvasLp.width = 0;
            canvasLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            canvasLp.weight = 1f;
            sheetLp.width = PatternImportWideLayout.sideRailWidthPx(getContext());
            sheetLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheetLp.weight = 0f;
            sheetLp.setMarginStart(dimen(R.dimen.pattern_import_grid_fitting_canvas_gap));
        } else {
            canvasLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            canvasLp.height = 0;
            canvasLp.weight = 1f;
            sheetLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            sheetLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            sheetLp.weight = 0f;
            sheetLp.setMarginStart(0);
        }
        requestLayout();
    }

    /**
     * Re-reads all theme colors and passes them down to each child, so a theme change reaches the
     * canvas, both panels and the ad slot.
     */
    private void applyThemeAppearance() {
        Context context = getContext();
        setBackgroundColor(PatternImportRefineTheme.pageBackground(context));
        applySheetTheme(context);

        titleView.setTextColor(PatternImportRefineTheme.textPrimary(context));
        subtitleView.setTextColor(PatternImportRefineTheme.textSecondary(context));
        int cardBg = PatternImportRefineTheme.cardBackground(context);
        sheetScroll.setBackgroundColor(cardBg);
        sheetContent.setBackgroundColor(Color.TRANSPARENT);

        canvasView.applyThemeAppearance();
        alignPanel.applyThemeAppearance();
        cropPanel.applyThemeAppearance();
        recognitionAdSlot.applyThemeAppearance(context);
    }

    /**
     * Builds a fresh rounded-card background: all four corners rounded in wide mode, only the top
     * two when the sheet is docked at the bottom.
     */
    private void applySheetTheme(Context context) {
        float radius = getResources().getDimension(R.dimen.pattern_import_grid_fitting_sheet_radius);
        GradientDrawable bg = new GradientDrawable();
        if (wideLayoutEnabled) {
            bg.setCornerRadius(radius);
        } else {
            // Corner radii go in pairs clockwise from top-left, so the first four values round the
            // top-left and top-right corners and the zeros square off the bottom.
            bg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        }
        bg.setColor(PatternImportRefineTheme.cardBackground(context));
        bg.setStroke(
                PatternImportRefineTheme.dp(context, 1),
                PatternImportRefineTheme.border(context)
        );
        PatternImportRefineTheme.applyBackground(sheetView, bg);
    }

    /**
     * Converts a percent to a fraction, e.g. 45 becomes 0.45, and shows the message as the title
     * while the panels stay hidden.
     */
    void setIndexBuildProgress(int progressPercent, String message) {
        phase = Phase.building(progressPercent / 100f, message);
        syncPhase();
    }

    void setPickError(String message) {
        phase = Phase.error(message);
        syncPhase();
    }

    /**
     * Moves to the ready phase before syncing so that refreshStepUi runs, and configures the
     * canvas first so the metrics read from it reflect the new image and boundary.
     */
    void setImageInfo(
            PatternImportImageInfo imageInfo,
            PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult boundary
    ) {
        phase = Phase.ready();
        canvasView.configure(imageInfo, navigator, boundary);
        syncPhase();
        refreshMetrics();
        requestLayout();
    }

    void configureRecognitionFeed(String blockId) {
        recognitionAdSlot.setAdUnitId(blockId);
    }

    /**
     * While running, the canvas ignores input; it is hidden (INVISIBLE, so its space is kept and
     * the layout does not jump) only if the ad feed is enabled, in which case the ad slot shows
     * instead.
     */
    void setRecognitionRunning(boolean running) {
        recognizing = running;
        canvasView.setEnabled(!running);
        boolean feedOn = recognitionAdSlot.isFeedEnabled();
        canvasView.setVisibility(running && feedOn ? INVISIBLE : VISIBLE);
        cropPanel.setRecognizingCompact(running);
        if (running && feedOn) {
            recognitionAdSlot.show();
        } else {
            recognitionAdSlot.hide();
        }
        refreshStepUi();
    }

    void updateRecognitionProgress(int done, int total, String keyText) {
        cropPanel.updateRecognitionProgress(done, total, keyText);
    }

    /**
     * In wide mode the column simply gets the full spec with no sheet cap. In stacked mode it
     * measures twice: first with unbounded height to learn the sheet's height under a 72% cap,
     * then again with the canvas height fixed to what is left.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (wideLayoutEnabled) {
            sheetView.setMaxHeightPx(Integer.MAX_VALUE);
            column.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(widthSize, heightSize);
            return;
        }

        int contentWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int maxSheetHeight = (int) (heightSize * 0.72f);
        sheetView.setMaxHeightPx(maxSheetHeight);
        measureSheetContent(contentWidth);

        LinearLayout.LayoutParams sheetLp =
                (LinearLayout.LayoutParams) sheetView.getLayoutParams();
        sheetLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        column.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Canvas takes the remaining height, but never less than 28% of the view.
        int sheetH = sheetView.getMeasuredHeight();
        int minCanvasH = (int) (heightSize * 0.28f);
        // Example: with a height of 2000 the cap is 1440 and the floor is 560; a sheet of 900 with
        // a 24 px gap gives a 1076 canvas, while a sheet of 1440 would leave 536, so the floor of
        // 560 wins.
        int canvasH = Math.max(minCanvasH, heightSize - sheetH - dimen(R.dimen.pattern_import_grid_fitting_canvas_gap));
        LinearLayout.LayoutParams canvasLp =
                (LinearLayout.LayoutParams) canvasWrapper.getLayoutParams();
        canvasLp.height = canvasH;
        column.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Measures the sheet content at the exact width and unbounded height with the panel for the
     * current step shown, then puts back the previous visibility so the state set by syncPhase and
     * refreshStepUi is not changed by measuring.
     */
    private void measureSheetContent(int contentWidthMeasureSpec) {
        int alignVis = alignPanel.getVisibility();
        int cropVis = cropPanel.getVisibility();
        if (phase.kind == Phase.Kind.READY) {
            alignPanel.setVisibility(step == Step.ALIGN ? VISIBLE : GONE);
            cropPanel.setVisibility(step == Step.ALIGN ? GONE : VISIBLE);
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        sheetContent.measure(contentWidthMeasureSpec, unspecified);
        alignPanel.setVisibility(alignVis);
        cropPanel.setVisibility(cropVis);
    }

    /**
     * Creates the height-clamped sheet with the stacked-mode background, an 8 dp elevation shadow,
     * and an outline that also clips its children.
     */
    private PatternImportClampedHeightLayout buildSheet(Context context) {
        PatternImportClampedHeightLayout sheet = new PatternImportClampedHeightLayout(context);
        float radius = getResources().getDimension(R.dimen.pattern_import_grid_fitting_sheet_radius);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        bg.setColor(PatternImportRefineTheme.cardBackground(context));
        bg.setStroke(
                PatternImportRefineTheme.dp(context, 1),
                PatternImportRefineTheme.border(context)
        );
        PatternImportRefineTheme.applyBackground(sheet, bg);
        sheet.setElevation(PatternImportRefineTheme.dp(context, 8));
        sheet.setClipToOutline(true);
        sheet.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                // Extends below the bottom edge so only the top corners are rounded.
                outline.setRoundRect(0, 0, w, h + (int) radius, radius);
            }
        });
        return sheet;
    }

    /**
     * Stacks the centered header, an 8 dp gap, the align panel, a 16 dp gap and the crop panel;
     * only one panel is visible at a time, but the gaps stay in place.
     */
    private void buildSheetContent(Context context) {
        int padH = dimen(R.dimen.pattern_import_grid_fitting_sheet_pad_h);
        int padTop = dimen(R.dimen.pattern_import_grid_fitting_sheet_pad_top);
        int padBottom = 0;
        sheetContent.setPadding(padH, padTop, padH, padBottom);

        PatternImportRefineUIComponents.clearContainerBackground(headerView);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.CENTER_HORIZONTAL);

        titleView.setGravity(Gravity.CENTER);
        subtitleView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams subtitleLp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        subtitleLp.topMargin = PatternImportRefineTheme.dp(context, 4);
        headerView.addView(titleView);
        headerView.addView(subtitleView, subtitleLp);

        sheetContent.addView(headerView);

        addGap(sheetContent, PatternImportRefineTheme.dp(context, 8));
        sheetContent.addView(alignPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        addGap(sheetContent, PatternImportRefineTheme.dp(context, 16));
        sheetContent.addView(cropPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Align panel actions edit the canvas grid, and crop panel actions edit the canvas selection;
     * only changes that the canvas does not report itself are followed by a direct refreshMetrics.
     */
    private void wirePanels() {
        alignPanel.setCallbacks(new PatternImportGridFittingAlignPanel.Callbacks() {
            @Override
            public void onGridChange(int cols, int rows) {
                canvasView.setAlignGrid(cols, rows);
                refreshMetrics();
            }

            @Override
            public void onNudgeOffset(float dx, float dy) {
                canvasView.nudgeOffset(dx, dy);
            }

            @Override
            public void onNudgeCellSize(float delta) {
                canvasView.nudgeCellSize(delta);
            }

            @Override
            public void onCancel() {
                cancelTapped();
            }

            @Override
            public void onNext() {
                advanceFromAlign();
            }
        });

        cropPanel.setCallbacks(new PatternImportGridFittingCropPanel.Callbacks() {
            @Override
            public void onSelectAll() {
                canvasView.selectAllCrop();
                refreshMetrics();
            }

            @Override
            public void onReset() {
                canvasView.resetCropSelection();
                refreshMetrics();
            }

            @Override
            public void onBack() {
                // During recognition Back cancels the run through the listener and stays on the
                // crop step instead of returning to alignment.
                if (recognizing) {
                    listener.onCancelDuringRecognition();
                    return;
                }
                step = Step.ALIGN;
                refreshStepUi();
                requestLayout();
            }

            @Override
            public void onConfirm() {
                confirmCrop();
            }
        });
    }

    /**
     * Applies the current phase to the header and panels; the waiting and building phases hide
     * both panels, and the error phase only shows a dialog and leaves the views as they were.
     */
    private void syncPhase() {
        switch (phase.kind) {
            case WAITING:
                titleView.setText("正在打开…");
                subtitleView.setText("请选择图纸");
                subtitleView.setVisibility(VISIBLE);
                alignPanel.setVisibility(GONE);
                cropPanel.setVisibility(GONE);
                break;
            case BUILDING:
                titleView.setText(phase.buildMessage);
                subtitleView.setVisibility(GONE);
                alignPanel.setVisibility(GONE);
                cropPanel.setVisibility(GONE);
                break;
            case READY:
                refreshStepUi();
                requestLayout();
                break;
            case ERROR:
                showError("图片处理失败", phase.errorMessage);
                break;
        }
    }

    /**
     * Does nothing until the phase is READY, so the step cannot reveal a panel while the image is
     * still loading or has failed.
     */
    private void refreshStepUi() {
        if (phase.kind != Phase.Kind.READY) {
            return;
        }
        boolean align = step == Step.ALIGN;
        canvasView.setStep(align ? "align" : "crop");
        alignPanel.setVisibility(align ? VISIBLE : GONE);
        cropPanel.setVisibility(align ? GONE : VISIBLE);
        // In the crop step the header is hidden while recognizing, leaving room for the compact
        // progress panel.
        headerView.setVisibility(align ? VISIBLE : (recognizing ? GONE : VISIBLE));
        if (align) {
            titleView.setText("步骤 1/2: 网格对齐");
            subtitleView.setVisibility(GONE);
        } else {
            titleView.setText("步骤 2/2: 范围裁剪");
            subtitleView.setVisibility(GONE);
        }
        refreshMetrics();
    }

    /**
     * Stores the slider position as the remembered tier for the next session.
     */
    private void persistPerformanceTier() {
        PatternImportSemiAutoFlowPrefs.saveTier(
                getContext(),
                cropPanel.getSlider().getProgress()
        );
    }

    /**
     * Refreshes the align readout from the canvas grid, then the crop readout, which shows "-- x
     * --" when the canvas has no valid handoff and otherwise, say, "12 x 8" for 12 columns and 8
     * rows, along with the hint text for the slider's tier.
     */
    private void refreshMetrics() {
        alignPanel.update(
                canvasView.getAlignCols(),
                canvasView.getAlignRows(),
                canvasView.getCellSize()
        );
        if (step == Step.ALIGN && phase.kind == Phase.Kind.READY) {
            subtitleView.setVisibility(GONE);
        }
        PatternImportGridFittingGeometry.Handoff handoff = canvasView.currentHandoff();
        String text = handoff == null ? "-- x --" : (handoff.cols + " x " + handoff.rows);
        int tier = cropPanel.getSlider().getProgress();
        cropPanel.update(text, PatternImportRecognitionPerformance.hintText(tier), recognizing);
    }

    /**
     * When recognizing, both the recognition-cancel and the general cancel callbacks are called,
     * in that order.
     */
    private void cancelTapped() {
        if (recognizing) {
            listener.onCancelDuringRecognition();
        }
        listener.onCancel();
    }

    /**
     * The crop step is entered only when the cell size passes the geometry check; the initial
     * boundary crop is applied before the UI switches, so the first metrics shown already reflect
     * it.
     */
    private void advanceFromAlign() {
        if (!PatternImportGridFittingGeometry.isValidAlign(canvasView.getCellSize())) {
            showError("网格无效", "像素格宽过小，请增大蓝色准星。");
            return;
        }
        step = Step.CROP;
        canvasView.applyInitialBoundaryCrop();
        refreshStepUi();
        requestLayout();
    }

    /**
     * A null handoff means no valid selection, so nothing is passed on; otherwise the tier is
     * saved before continuing, so the value reported and the value stored match.
     */
    private void confirmCrop() {
        PatternImportGridFittingGeometry.Handoff handoff = canvasView.currentHandoff();
        if (handoff == null) {
            showError("裁剪无效", "请选择至少 1 行 1 列。");
            return;
        }
        persistPerformanceTier();
        listener.onContinue(
                handoff.cols,
                handoff.rows,
                handoff.selection,
                cropPanel.getSlider().getProgress()
        );
    }

    /**
     * Dialogs need an Activity, so with any other context the error is only logged.
     */
    private void showError(String title, String message) {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            Log.e("PatternImportGridFitting", title + ": " + message);
            return;
        }
        PatternImportErrorDialog.present((Activity) context, title, message);
    }

    private enum Step {
        ALIGN,
        CROP
    }

    /**
     * Posted so the scroll request runs after the layout pass caused by the inset change; the
     * focused view is captured before posting.
     */
    private void scrollFocusedIntoView() {
        View focused = findFocus();
        if (focused == null) {
            return;
        }
        sheetScroll.post(() -> {
            Rect rect = new Rect();
            focused.getDrawingRect(rect);
            sheetScroll.requestChildRectangleOnScreen(focused, rect, false);
        });
    }

    /**
     * Creates a header label at the given sp size, with the color and weight applied up front;
     * applyThemeAppearance later recolors it.
     */
    private static TextView headerText(Context context, float sp, int color, boolean bold) {
        TextView text = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(text);
        text.setTextSize(sp);
        text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        text.setTextColor(color);
        return text;
    }

    /**
     * Adds a fixed-height spacer of the given pixel height at the end of the parent.
     */
    private static void addGap(LinearLayout parent, int heightPx) {
        View gap = new View(parent.getContext());
        PatternImportRefineUIComponents.clearContainerBackground(gap);
        gap.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
        ));
        parent.addView(gap);
    }

    /**
     * Rounds the pixel dimension to the nearest whole pixel, e.g. 12.6 becomes 13.
     */
    private int dimen(int resId) {
        return Math.round(getResources().getDimension(resId));
    }

    /**
     * Immutable phase value built only through the factory methods, which fill the fields a kind
     * does not use with 0 or empty strings rather than null.
     */
    private static final class Phase {
        enum Kind { WAITING, BUILDING, READY, ERROR }
        final Kind kind;
        final float buildProgress;
        final String buildMessage;
        final String errorMessage;

        private Phase(Kind kind, float buildProgress, String buildMessage, String errorMessage) {
            this.kind = kind;
            this.buildProgress = buildProgress;
            this.buildMessage = buildMessage;
            this.errorMessage = errorMessage;
        }

        static Phase waiting() {
            return new Phase(Kind.WAITING, 0f, "", "");
        }

        static Phase building(float progress, String message) {
            return new Phase(Kind.BUILDING, progress, message, "");
        }

        static Phase ready() {
            return new Phase(Kind.READY, 0f, "", "");
        }

        static Phase error(String message) {
            return new Phase(Kind.ERROR, 0f, "", message);
        }
    }
}
