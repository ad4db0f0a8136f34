/*
 * Builds and drives the screen where a user picks a pattern image, drags a two-corner selection
 * over it, sets the grid's column and row counts and a stability-versus-speed tier, then starts
 * recognition through Listener. Callers push state in through setIndexBuildProgress, setPickError
 * and setImageInfo, which each replace displayPhase; syncDisplayFromPhase turns that phase into
 * visibility and data, but only after the first layout pass. The grid fields, step buttons and
 * seek bar all lead to the same refresh steps: the tier summary text, the grid preview drawn on
 * the picker, and saving the last valid cols, rows and tier. When the window width or
 * configuration changes, the controls panel moves between the scrolling content column and a side
 * rail, and setRecognitionRunning locks the inputs while recognition progress and an optional feed
 * slot are shown.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

class PatternImportFlowView extends FrameLayout {
    /**
     * Callbacks to the host. onContinue receives cols and rows already checked to lie in 1..1000,
     * the current selection rectangle and the seek bar progress (0..100) as the tier; the two
     * cancel callbacks are chosen by whether recognition is running.
     */
    interface Listener {
        void onPickImage();
        void onContinue(
                int cols,
                int rows,
                RectF selection,
                int performanceTier);
        void onCancel();
        void onCancelDuringRecognition();
    }

    /**
     * Instruction text shown under the edge-selection title; setRecognitionRunning hides it
     * together with the title.
     */
    private static final String EDGE_SELECTION_HINT =
            "拖拽圆球，使红蓝线交点落在图纸范围内。注意：不要包含坐标轴部分。";


    private final Listener listener;
    private final PatternImportDualCornerPickerView coordinateView;
    private final FrameLayout coordinateWrapper;
    private final PatternImportRecognitionAdSlot recognitionAdSlot;
    private final ScrollView sideRailScroll;
    private final FrameLayout sideRailHost;
    private final ScrollView mainScroll;
    private final LinearLayout wideRoot;
    private final TextView statusView;
    private final EditText colsField;
    private final EditText rowsField;
    private final TextView progressView;
    private final ProgressBar progressBar;
    private final TextView indexProgressView;
    private final ProgressBar indexProgressBar;
    private final SeekBar performanceSeekBar;
    private final TextView performanceView;
    private final Button confirmButton;
    private final Button cancelButton;
    private final LinearLayout content;
    private final TextView edgeSectionTitle;
    private final TextView edgeHint;
    private final LinearLayout gridRow;
    /**
     * Minus and plus buttons of both steppers, kept so theming and enabling can reach them:
     * indexes 0 and 1 belong to the columns stepper, 2 and 3 to the rows stepper.
     */
    private final Button[] gridStepButtons = new Button[4];
    private final LinearLayout performanceRow;
    private final LinearLayout actionRow;
    private final LinearLayout controlsPanel;
    private final PatternImportDeviceCapabilities deviceCaps;

    /**
     * Starts false, so the constructor's narrow arrangement is assumed; applyWideLayoutIfNeeded
     * acts only when the measured state differs from this value.
     */
    private boolean wideLayoutEnabled;
    /**
     * Last selection from detection or from dragging in the picker; it stays null until one
     * arrives, and continueTapped refuses to proceed while it is null.
     */
    private RectF currentSelection;
    private boolean usePresetGridSize;
    private boolean recognizing;
    /**
     * Once true, applyPerformanceTierDefault no longer overwrites the seek bar, so a tier the user
     * chose or one loaded from storage survives later images.
     */
    private boolean userChangedTier;
    /**
     * Set while applyReadyImage writes default grid values; setText fires the fields' TextWatcher,
     * and without this flag each intermediate write would be saved (for example new cols paired
     * with the old rows).
     */
    private boolean suppressGridPrefsPersistence;
    /**
     * Becomes true on the first onLayout; phases set earlier are only stored and are shown at that
     * point.
     */
    private boolean isLayoutReady;

    /** 单一显示状态机。 */
    private PatternImportFlowDisplayPhase displayPhase = PatternImportFlowDisplayPhase.waitingForImage();

    /**
     * Builds the whole view tree in a fixed order: containers, text and progress views, the picker
     * with its overlay slot, the grid fields, the seek bar and the buttons, then the panels that
     * hold them.
     */
    PatternImportFlowView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        deviceCaps = PatternImportDeviceCapabilities.current(context);
        setBackgroundColor(PatternImportRefineTheme.pageBackground(context));
        // 在根视图上应用系统栏与软键盘（IME）间距。
        PatternImportWindowInsets.applyOverlayRootPadding(
                this, 0, 0, 0, 0);

        // Horizontal root holding mainScroll (weight 1) and the side rail, which stays GONE with
        // zero width until the layout is wide.
        wideRoot = new LinearLayout(context);
        wideRoot.setOrientation(LinearLayout.HORIZONTAL);
        PatternImportRefineUIComponents.clearContainerBackground(wideRoot);

        mainScroll = new ScrollView(context);
        PatternImportRefineUIComponents.clearContainerBackground(mainScroll);
        content = createContent(context);

        sideRailScroll = new ScrollView(context);
        PatternImportRefineUIComponents.clearContainerBackground(sideRailScroll);
        sideRailScroll.setFillViewport(false);
        sideRailScroll.setVisibility(GONE);
        sideRailHost = new FrameLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(sideRailHost);
        // The host wraps its content height so the rail scrolls when the controls panel is taller
        // than the screen.
        sideRailScroll.addView(sideRailHost, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        statusView = text(context, "", 14, textSecondary(context));
        statusView.setVisibility(GONE);

        coordinateView = new PatternImportDualCornerPickerView(context);
        coordinateWrapper = new FrameLayout(context);
        recognitionAdSlot = new PatternImportRecognitionAdSlot(context);
        // The picker and the recognition slot fill the same wrapper; the slot is added second, so
        // it draws above the picker when shown.
        coordinateWrapper.addView(coordinateView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        coordinateWrapper.addView(recognitionAdSlot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        colsField = field(context);
        rowsField = field(context);

        progressView = text(context, "", 13, textSecondary(context));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, progressBar);
        progressView.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        indexProgressView = text(context, "", 13, textSecondary(context));
        indexProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        indexProgressBar.setMax(100);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, indexProgressBar);
        indexProgressView.setVisibility(GONE);
        indexProgressBar.setVisibility(GONE);

        edgeSectionTitle = sectionTitle(context, "选择图纸边缘");
        edgeHint = hint(context);

        performanceSeekBar = new SeekBar(context);
        performanceSeekBar.setMax(100);
        // Tier start value: a full saved record (cols, rows and tier) wins and marks the tier as
        // user-chosen; otherwise the device-recommended tier passes through resolveTier, and the
        // tier counts as chosen only if a separate tier record exists.
        PatternImportSemiAutoFlowPrefs.Saved savedFlowPrefs =
                PatternImportSemiAutoFlowPrefs.load(context);
        if (savedFlowPrefs != null) {
            performanceSeekBar.setProgress(savedFlowPrefs.tier);
            userChangedTier = true;
        } else {
            performanceSeekBar.setProgress(
                    PatternImportSemiAutoFlowPrefs.resolveTier(context,
                            PatternImportRecognitionPerformance.recommendTier(deviceCaps)));
            if (PatternImportSemiAutoFlowPrefs.loadTier(context) != null) {
                userChangedTier = true;
            }
        }
        PatternImportRefineUIComponents.stylePerformanceSeekBar(context, performanceSeekBar);
        // The listener is attached after the first setProgress, so that call runs no callback;
        // this matters because refreshPerformanceSummary reads performanceView, which is only
        // assigned further down.
        performanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false; they refresh the
                // summary text but neither mark the tier as chosen nor save it.
                if (fromUser) {
                    userChangedTier = true;
                }
                refreshPerformanceSummary();
                if (fromUser) {
                    persistSemiAutoFlowPrefsIfValid();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saving again when the drag ends stores the final position even if the last progress
            // event was not marked as coming from the user.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                refreshPerformanceSummary();
                persistSemiAutoFlowPrefsIfValid();
            }
        });
        performanceView = text(context, "", 12, textSecondary(context));
        confirmButton = primaryButton(context, "确定", view -> continueTapped());
        cancelButton = secondaryButton(context, "取消", view -> cancelAlignTapped());
        performanceRow = performanceRow(context);
        actionRow = footerActionRow(context);
        gridRow = gridRow(context);

        // controlsPanel is created empty and hidden; addRows fills it and appends it to content,
        // and moveControlsPanel may later move it to the side rail.
        controlsPanel = createControlsPanel(context);
        addRows(context, content);
        mainScroll.addView(content);
        mainScroll.setClipToPadding(false);
        // Both scroll views get bottom insets plus a 12 dp pad and call scrollFocusedIntoView, so
        // a focused grid field stays in view when insets change, for example when the soft
        // keyboard opens.
        PatternImportWindowInsets.applySheetScrollInsets(
                mainScroll,
                0,
                0,
                0,
                PatternImportRefineTheme.dp(context, 12),
                this::scrollFocusedIntoView);
        int sidePad = PatternImportRefineTheme.dp(context, 12);
        PatternImportWindowInsets.applySheetScrollInsets(
                sideRailScroll,
                0,
                0,
                0,
                sidePad,
                this::scrollFocusedIntoView);
        wideRoot.addView(mainScroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        wideRoot.addView(sideRailScroll, sideRailLayoutParams(context, false));
        addView(wideRoot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs once by hand now that performanceView exists, giving the summary its first text
        // from the 50 x 50 fallback grid.
        refreshPerformanceSummary();
        applyThemeAppearance();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width changes can switch between narrow and wide arrangements, so the check runs on
        // every resize.
        super.onSizeChanged(w, h, oldw, oldh);
        applyWideLayoutIfNeeded();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWideLayoutIfNeeded();
    }

    /**
     * Switches the arrangement only on a real change. Wide: the picker wrapper takes height 0 with
     * weight 1 so it fills what the content column leaves, the content fills the fill-viewport
     * scroll, and the controls sit in the visible side rail. Narrow: the wrapper goes back to a
     * fixed 480 dp, the content wraps its height with margins, and the rail is hidden.
     */
    private void applyWideLayoutIfNeeded() {
        boolean wide = PatternImportWideLayout.isWide(getContext());
        if (wide == wideLayoutEnabled) {
            return;
        }
        wideLayoutEnabled = wide;
        PatternImportWideLayout.logTransition(getContext(), wide, "Flow");
        coordinateView.setWideLayout(wide);
        moveControlsPanel(wide);
        mainScroll.setFillViewport(wide);
        // The cast holds because addRows always puts coordinateWrapper inside content, a
        // LinearLayout, in the constructor, before any resize callback can run.
        LinearLayout.LayoutParams coordinateLp =
                (LinearLayout.LayoutParams) coordinateWrapper.getLayoutParams();
        if (wide) {
            coordinateLp.height = 0;
            coordinateLp.weight = 1f;
            content.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            coordinateLp.height = PatternImportRefineTheme.dp(getContext(), 480);
            coordinateLp.weight = 0f;
            content.setLayoutParams(scrollContentLayoutParams(getContext()));
        }
        sideRailScroll.setLayoutParams(sideRailLayoutParams(getContext(), wide));
        sideRailScroll.setVisibility(wide ? VISIBLE : GONE);
        requestLayout();
    }

    /**
     * A view can only have one parent, so the panel is detached before being added again. In
     * narrow mode it is appended to the end of content, which puts it back after the picker
     * wrapper, as addRows first placed it.
     */
    private void moveControlsPanel(boolean wide) {
        ViewGroup parent = (ViewGroup) controlsPanel.getParent();
        if (parent != null) {
            parent.removeView(controlsPanel);
        }
        if (wide) {
            sideRailHost.addView(controlsPanel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            content.addView(controlsPanel, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Narrow mode yields zero width with no margin; the rail is GONE then, so it takes no space
     * either way.
     */
    private static LinearLayout.LayoutParams sideRailLayoutParams(Context context, boolean wide) {
        int width = wide ? PatternImportWideLayout.sideRailWidthPx(context) : 0;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        if (wide) {
            lp.setMarginStart(PatternImportRefineTheme.dp(context, 8));
        }
        return lp;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyThemeAppearance();
        applyWideLayoutIfNeeded();
    }

    /**
     * Re-reads every theme colour and re-styles the page, card, progress bars, seek bar, picker,
     * overlay slot and buttons; it is safe to call repeatedly because each call only sets
     * appearance.
     */
    private void applyThemeAppearance() {
        Context context = getContext();
        setBackgroundColor(PatternImportRefineTheme.pageBackground(context));
        PatternImportRefineTheme.applyControlRoundedCard(
                controlsPanel, context, PatternImportRefineTheme.cardBackground(context));
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, progressBar);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, indexProgressBar);
        PatternImportRefineUIComponents.stylePerformanceSeekBar(context, performanceSeekBar);
        coordinateView.applyThemeAppearance();
        recognitionAdSlot.applyThemeAppearance(context);
        refreshThemedButtons(context);
    }

    /**
     * Re-colours the steppers, the cancel and confirm buttons and both numeric fields; the confirm
     * button is restyled with its label passed again, since styleFilledButton takes the text as an
     * argument.
     */
    private void refreshThemedButtons(Context context) {
        int accent = PatternImportRefineTheme.primary(context);
        int accentSoft = PatternImportRefineTheme.primarySoftBg(context);
        int fieldBg = fieldBg(context);
        int textPrimary = textPrimary(context);
        int textSecondary = textSecondary(context);
        for (Button gridStepButton : gridStepButtons) {
            if (gridStepButton != null) {
                gridStepButton.setTextColor(accent);
                PatternImportRefineTheme.applyControlRoundedRect(gridStepButton, context, accentSoft, 10f);
            }
        }
        PatternImportRefineTheme.applyControlRoundedRect(cancelButton, context, fieldBg, 16f);
        cancelButton.setTextColor(textSecondary);
        PatternImportRefineUIComponents.styleFilledButton(context, confirmButton, "确定", accent, android.graphics.Color.WHITE);
        PatternImportRefineUIComponents.prepareNumericEditText(context, colsField);
        PatternImportRefineUIComponents.prepareNumericEditText(context, rowsField);
        PatternImportRefineTheme.applyControlRoundedRect(colsField, context, fieldBg, 10f);
        PatternImportRefineTheme.applyControlRoundedRect(rowsField, context, fieldBg, 10f);
        colsField.setTextColor(textPrimary);
        rowsField.setTextColor(textPrimary);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout triggers a sync; afterwards every setter syncs on its own.
        if (!isLayoutReady) {
            isLayoutReady = true;
            syncDisplayFromPhase();
        }
    }

    void setUsePresetGridSize(boolean usePresetGridSize) {
        this.usePresetGridSize = usePresetGridSize;
    }

    /**
     * Percent is scaled to a 0..1 fraction for the phase and scaled back when shown, for example
     * 45 becomes 0.45f and then a bar value of Math.round(45.0f), which is 45.
     */
    void setIndexBuildProgress(int progressPercent, String message) {
        this.displayPhase =
                PatternImportFlowDisplayPhase.buildingIndex(progressPercent / 100f, message);
        syncDisplayFromPhase();
    }

    void setPickError(String message) {
        this.displayPhase = PatternImportFlowDisplayPhase.pickError(message);
        syncDisplayFromPhase();
    }

    void setImageInfo(
            PatternImportImageInfo info,
            PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult result) {
        this.displayPhase = PatternImportFlowDisplayPhase.ready(info, navigator, result);
        syncDisplayFromPhase();
    }

    /**
     * Maps the phase to what is visible. Waiting and building-index hide the picker and controls
     * (building also shows the index bar), a pick error shows the message in statusView with the
     * picker hidden, and READY loads the image and reveals the controls. Before the first layout
     * it returns without doing anything, and the stored phase is applied from onLayout.
     */
    private void syncDisplayFromPhase() {
        if (!isLayoutReady) {
            return;
        }
        switch (displayPhase.kind) {
            case WAITING_FOR_IMAGE:
                showIndexProgress(false);
                statusView.setVisibility(GONE);
                setCoordinateControlsHidden(true);
                break;
            case BUILDING_INDEX:
                showIndexProgress(true, displayPhase.indexProgress, displayPhase.indexMessage);
                statusView.setVisibility(GONE);
                setCoordinateControlsHidden(true);
                break;
            case READY:
                showIndexProgress(false);
                statusView.setVisibility(GONE);
                applyReadyImage(displayPhase.info, displayPhase.navigator, displayPhase.boundary);
                break;
            case PICK_ERROR:
                showIndexProgress(false);
                statusView.setVisibility(VISIBLE);
                statusView.setText(
                        "图片处理失败：" + displayPhase.pickError + "\n请换一张 JPG/PNG/HEIC 图纸重试。");
                setCoordinateControlsHidden(true);
                break;
        }
    }

    /**
     * Hands the image to the picker, copies the detected selection into currentSelection, and
     * fills the grid fields while saving is suppressed; the finally block makes sure saving is
     * switched back on even if configure throws. Only then does it redraw the grid preview, reveal
     * the controls, settle the tier and refresh the summary.
     */
    private void applyReadyImage(
            PatternImportImageInfo info,
            PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult result) {
        suppressGridPrefsPersistence = true;
        try {
            coordinateView.configure(info, navigator, result);
            if (result != null) {
                // Copying keeps later changes to currentSelection from reaching result.selection.
                currentSelection = new RectF(result.selection);
                updateCoordinates(currentSelection);
            }
            applyGridFieldDefaults(result);
        } finally {
            suppressGridPrefsPersistence = false;
        }
        refreshGridPreview();
        setCoordinateControlsHidden(false);
        applyPerformanceTierDefault();
        refreshPerformanceSummary();
    }

    /**
     * Field values come from, in order: the detection result when preset grid sizes are in use;
     * the saved cols and rows; the detection result; and otherwise empty fields. With presets off
     * and a saved 40 x 60 record, a detected 50 x 50 grid still shows 40 and 60.
     */
    private void applyGridFieldDefaults(PatternImportGridBoundaryResult result) {
        if (usePresetGridSize && result != null) {
            // 预设行列数导入：每次都用检测结果覆盖，不读磁盘上上次保存的。
            colsField.setText(String.valueOf(result.cols));
            rowsField.setText(String.valueOf(result.rows));
            return;
        }
        PatternImportSemiAutoFlowPrefs.Saved savedFlowPrefs =
                PatternImportSemiAutoFlowPrefs.load(getContext());
        if (savedFlowPrefs != null) {
            colsField.setText(String.valueOf(savedFlowPrefs.cols));
            rowsField.setText(String.valueOf(savedFlowPrefs.rows));
            return;
        }
        if (result != null) {
            colsField.setText(String.valueOf(result.cols));
            rowsField.setText(String.valueOf(result.rows));
        } else {
            colsField.setText("");
            rowsField.setText("");
        }
    }

    /**
     * Skipped once the tier counts as chosen; otherwise the recommended tier is applied again, and
     * the lock is set if any stored record now exists.
     */
    private void applyPerformanceTierDefault() {
        if (userChangedTier) {
            return;
        }
        performanceSeekBar.setProgress(
                PatternImportSemiAutoFlowPrefs.resolveTier(getContext(),
                        PatternImportRecognitionPerformance.recommendTier(deviceCaps)));
        if (PatternImportSemiAutoFlowPrefs.load(getContext()) != null
                || PatternImportSemiAutoFlowPrefs.loadTier(getContext()) != null) {
            userChangedTier = true;
        }
    }

    /**
     * Saves cols, rows and tier as one record, and only when both fields hold values gridValue
     * accepts; with an empty or out-of-range field a tier change is not stored either.
     */
    private void persistSemiAutoFlowPrefsIfValid() {
        if (suppressGridPrefsPersistence) {
            return;
        }
        Integer cols = gridValue(colsField.getText().toString());
        Integer rows = gridValue(rowsField.getText().toString());
        if (cols == null || rows == null) {
            return;
        }
        PatternImportSemiAutoFlowPrefs.save(
                getContext(),
                cols,
                rows,
                performanceSeekBar.getProgress());
    }

    /**
     * The message and the bar are only updated while shown; hiding just changes visibility.
     */
    private void showIndexProgress(boolean show, float progress, String message) {
        indexProgressView.setVisibility(show ? VISIBLE : GONE);
        indexProgressBar.setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            return;
        }
        indexProgressView.setText(message);
        indexProgressBar.setProgress(Math.round(progress * 100f));
    }

    /**
     * Shorthand used to hide the index progress; the dummy progress and message are never written
     * because show is false.
     */
    private void showIndexProgress(boolean show) {
        showIndexProgress(show, 0f, "");
    }

    /**
     * Hides or shows the picker wrapper and the controls panel together; the panel's visibility
     * carries over whichever parent it is in.
     */
    private void setCoordinateControlsHidden(boolean hidden) {
        coordinateWrapper.setVisibility(hidden ? GONE : VISIBLE);
        controlsPanel.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Narrow-mode layout for content: full width, wraps its height, centred, with 12 dp margins on
     * every side.
     */
    private static FrameLayout.LayoutParams scrollContentLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        int margin = PatternImportRefineTheme.dp(context, 12);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    private LinearLayout createContent(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(content);
        int pad = PatternImportRefineTheme.dp(context, 20);
        content.setPadding(pad, pad, pad, pad);
        content.setLayoutParams(scrollContentLayoutParams(context));
        return content;
    }

    private LinearLayout createControlsPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(GONE);
        int pad = PatternImportRefineTheme.dp(context, 12);
        panel.setPadding(pad, pad, pad, pad);
        return panel;
    }

    /**
     * Order in content: title, hint, status, index progress text and bar, the 480 dp picker
     * wrapper, then the controls panel. The wrapper starts hidden until a READY phase, and every
     * drag in the picker goes to updateCoordinates.
     */
    private void addRows(Context context, LinearLayout content) {
        content.addView(edgeSectionTitle);
        content.addView(edgeHint);
        content.addView(statusView);
        content.addView(indexProgressView);
        content.addView(indexProgressBar);
        content.addView(coordinateWrapper,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        PatternImportRefineTheme.dp(context, 480)));
        coordinateWrapper.setVisibility(GONE);
        coordinateView.setListener(this::updateCoordinates);

        controlsPanel.addView(gridRow);
        controlsPanel.addView(performanceRow);
        controlsPanel.addView(progressView);
        controlsPanel.addView(progressBar);
        controlsPanel.addView(actionRow);
        content.addView(controlsPanel);
    }

    /**
     * Places the columns stepper (button indexes 0 and 1) and the rows stepper (indexes 2 and 3)
     * side by side with equal weight.
     */
    private LinearLayout gridRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, PatternImportRefineTheme.dp(context, 8), 0, PatternImportRefineTheme.dp(context, 12));
        row.addView(stepperLabeledField(context, "宽（横向格数）", colsField, 0), weight());
        row.addView(stepperLabeledField(context, "高（纵向格数）", rowsField, 2), weight());
        return row;
    }

    /** 标题 + [−][输入框][+]，weight 由调用方设置 */
    private LinearLayout stepperLabeledField(
            Context context,
            String label,
            EditText input,
            int startIndex) {
        // Builds a bold two-line centred label over a row of minus button, the given field
        // stretched to fill, and plus button; both buttons step the field passed in.
        LinearLayout col = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(col);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(context, label, 13, textPrimary(context));
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        col.addView(labelView);
        LinearLayout stepperRow = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(stepperRow);
        stepperRow.setOrientation(LinearLayout.HORIZONTAL);
        stepperRow.setGravity(Gravity.CENTER_VERTICAL);
        Button minus = gridStepButton(context, "−", view -> adjustGridField(input, -1));
        Button plus = gridStepButton(context, "+", view -> adjustGridField(input, 1));
        gridStepButtons[startIndex] = minus;
        gridStepButtons[startIndex + 1] = plus;
        stepperRow.addView(minus);
        stepperRow.addView(input, new LinearLayout.LayoutParams(
                0,
                PatternImportRefineTheme.dp(context, 48),
                1f));
        stepperRow.addView(plus);
        col.addView(stepperRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return col;
    }

    /**
     * A compact 36 x 48 dp button with 3 dp margins on each side; its padding and minimum widths
     * are zeroed so the symbol fits that narrow width.
     */
    private Button gridStepButton(Context context, String symbol, View.OnClickListener listener) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(symbol);
        button.setTextColor(PatternImportRefineTheme.primary(context));
        PatternImportRefineTheme.applyControlRoundedRect(
                button, context, PatternImportRefineTheme.primarySoftBg(context), 10f);
        button.setTextSize(18);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                PatternImportRefineTheme.dp(context, 36),
                PatternImportRefineTheme.dp(context, 48));
        lp.setMarginStart(PatternImportRefineTheme.dp(context, 3));
        lp.setMarginEnd(PatternImportRefineTheme.dp(context, 3));
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Steps a field by delta within 1..1000. Empty plus one becomes 1, empty minus one does
     * nothing; 1 minus one clears the field; 1000 plus one is ignored; text that gridValue
     * rejects, such as letters, is left alone. The setText calls also fire the field's
     * TextWatcher, which runs the same refresh and save steps.
     */
    private void adjustGridField(EditText input, int delta) {
        String raw = input.getText().toString().trim();
        if (raw.isEmpty()) {
            if (delta > 0) {
                input.setText("1");
                refreshPerformanceSummary();
                refreshGridPreview();
                persistSemiAutoFlowPrefsIfValid();
            }
            return;
        }
        Integer value = gridValue(input.getText().toString());
        if (value == null) {
            return;
        }
        // The field only held a value gridValue accepted, so value is at most 1000 and the sum
        // cannot overflow.
        int next = value + delta;
        if (next < 1) {
            input.setText("");
            refreshPerformanceSummary();
            refreshGridPreview();
            return;
        }
        if (next > 1000) {
            return;
        }
        input.setText(String.valueOf(next));
        refreshPerformanceSummary();
        refreshGridPreview();
        persistSemiAutoFlowPrefsIfValid();
    }

    /**
     * Seek bar between a left label (stability) and a right label (speed), followed by the summary
     * text line.
     */
    private LinearLayout performanceRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 0, 0, PatternImportRefineTheme.dp(context, 4));

        TextView stableLabel = text(context, "稳定", 12, textSecondary(context));
        stableLabel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        TextView speedLabel = text(context, "速度", 12, textSecondary(context));
        speedLabel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        LinearLayout sliderRow = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(sliderRow);
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        sliderRow.addView(stableLabel, wrapContent());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f);
        seekParams.setMarginStart(PatternImportRefineTheme.dp(context, 8));
        seekParams.setMarginEnd(PatternImportRefineTheme.dp(context, 8));
        sliderRow.addView(performanceSeekBar, seekParams);
        sliderRow.addView(speedLabel, wrapContent());

        performanceView.setGravity(Gravity.START);
        performanceView.setPadding(0, PatternImportRefineTheme.dp(context, 6), 0, 0);

        row.addView(sliderRow);
        row.addView(performanceView);
        return row;
    }

    /**
     * Cancel on the left and confirm on the right, equal width, with a 6 dp gap on each inner
     * side.
     */
    private LinearLayout footerActionRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, PatternImportRefineTheme.dp(context, 8), 0, 0);
        LinearLayout.LayoutParams cancelLp = weight();
        cancelLp.setMarginEnd(PatternImportRefineTheme.dp(context, 6));
        LinearLayout.LayoutParams confirmLp = weight();
        confirmLp.setMarginStart(PatternImportRefineTheme.dp(context, 6));
        row.addView(cancelButton, cancelLp);
        row.addView(confirmButton, confirmLp);
        return row;
    }

    /**
     * While recognition runs the same button cancels the running job instead of leaving the
     * screen, which is why setRecognitionRunning keeps it enabled.
     */
    private void cancelAlignTapped() {
        if (recognizing) {
            listener.onCancelDuringRecognition();
        } else {
            listener.onCancel();
        }
    }

    private TextView sectionTitle(Context context, String textValue) {
        TextView view = text(context, textValue, 17, textPrimary(context));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView hint(Context context) {
        TextView view = text(context, EDGE_SELECTION_HINT, 15, textPrimary(context));
        view.setPadding(0, PatternImportRefineTheme.dp(context, 4), 0, PatternImportRefineTheme.dp(context, 12));
        return view;
    }

    private TextView text(Context context, String textValue, int sizeSp, int color) {
        TextView view = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(view);
        view.setText(textValue);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Builds a centred bold grid field. Every text change refreshes the summary and the preview
     * and tries to save; the direct-edit helper receives commitGridField as the callback that
     * normalises the text.
     */
    private EditText field(Context context) {
        EditText field = new EditText(context, null, 0);
        PatternImportRefineUIComponents.prepareNumericEditText(context, field);
        field.setGravity(Gravity.CENTER);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        field.setTypeface(Typeface.DEFAULT_BOLD);
        PatternImportRefineTheme.applyControlRoundedRect(field, context, fieldBg(context), 10f);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshPerformanceSummary();
                refreshGridPreview();
                persistSemiAutoFlowPrefsIfValid();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        PatternImportRefineUIComponents.enableNumericFieldDirectEdit(
                context,
                field,
                null,
                () -> commitGridField(field));
        return field;
    }

    /**
     * Posts the scroll so it runs after the current layout pass, when the inset padding has been
     * applied. The side rail is used in wide mode because the fields live there; otherwise
     * mainScroll.
     */
    private void scrollFocusedIntoView() {
        View focused = findFocus();
        if (focused == null) {
            return;
        }
        ScrollView sv = wideLayoutEnabled ? sideRailScroll : mainScroll;
        sv.post(() -> {
            Rect r = new Rect();
            focused.getDrawingRect(r);
            sv.requestChildRectangleOnScreen(focused, r, false);
        });
    }

    /**
     * Normalises a finished edit: text gridValue rejects, such as "0", "-3" or "abc", clears the
     * field, and an accepted value is written back in plain form, so " 12 " becomes "12".
     */
    private void commitGridField(EditText field) {
        Integer value = gridValue(field.getText().toString());
        if (value == null || value < 1) {
            field.setText("");
        } else {
            field.setText(String.valueOf(Math.min(1000, value)));
        }
        refreshPerformanceSummary();
        refreshGridPreview();
        persistSemiAutoFlowPrefsIfValid();
    }

    private Button primaryButton(Context context, String textValue, View.OnClickListener listener) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.styleFilledButton(
                context,
                button,
                textValue,
                PatternImportRefineTheme.primary(context),
                android.graphics.Color.WHITE);
        button.setOnClickListener(listener);
        return button;
    }

    private Button secondaryButton(Context context, String textValue, View.OnClickListener listener) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(textValue);
        button.setAllCaps(false);
        button.setTextColor(textPrimary(context));
        PatternImportRefineTheme.applyControlRoundedRect(button, context, fieldBg(context), 16f);
        button.setMinimumHeight(PatternImportRefineTheme.dp(context, 48));
        button.setPadding(
                PatternImportRefineTheme.dp(context, 12),
                PatternImportRefineTheme.dp(context, 12),
                PatternImportRefineTheme.dp(context, 12),
                PatternImportRefineTheme.dp(context, 12));
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }

    private LinearLayout.LayoutParams wrapContent() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Passes the unit id to the slot; setRecognitionRunning then shows the slot only when the slot
     * reports its feed as enabled.
     */
    void configureRecognitionFeed(String adUnitId) {
        recognitionAdSlot.setAdUnitId(adUnitId);
    }

    /**
     * Toggles the recognition state. Running hides the edge title, hint, grid row and tier row,
     * shows the recognition progress, disables the picker, fields, steppers, seek bar and confirm,
     * and leaves cancel enabled. If the feed is enabled the picker turns INVISIBLE rather than
     * GONE, so it keeps its place in the wrapper while the slot above it is shown.
     */
    void setRecognitionRunning(boolean running) {
        this.recognizing = running;
        edgeSectionTitle.setVisibility(running ? GONE : VISIBLE);
        edgeHint.setVisibility(running ? GONE : VISIBLE);
        progressView.setVisibility(running ? VISIBLE : GONE);
        progressBar.setVisibility(running ? VISIBLE : GONE);
        coordinateView.setEnabled(!running);
        boolean feedEnabled = recognitionAdSlot.isFeedEnabled();
        coordinateView.setVisibility(running && feedEnabled ? INVISIBLE : VISIBLE);
        if (running && feedEnabled) {
            recognitionAdSlot.show();
        } else {
            recognitionAdSlot.hide();
        }
        gridRow.setVisibility(running ? GONE : VISIBLE);
        performanceRow.setVisibility(running ? GONE : VISIBLE);
        colsField.setEnabled(!running);
        rowsField.setEnabled(!running);
        for (Button gridStepButton : gridStepButtons) {
            if (gridStepButton != null) {
                gridStepButton.setEnabled(!running);
            }
        }
        performanceSeekBar.setEnabled(!running);
        confirmButton.setEnabled(!running);
        cancelButton.setEnabled(true);
    }

    /**
     * Integer percentage of the work done; for example 3 of 8 gives 300 / 8 = 37. A total of 0 or
     * less shows 0 instead of dividing by zero.
     */
    void updateRecognitionProgress(int done, int total, String message) {
        progressView.setText(message);
        progressBar.setProgress(total > 0 ? done * 100 / total : 0);
    }

    /**
     * Proceeds only when not recognising, both fields hold values in 1..1000, a selection exists,
     * and cellRect returns a rectangle for the first cell of that grid; any failed check returns
     * without a message. The record is saved before handing off.
     */
    private void continueTapped() {
        if (recognizing) {
            return;
        }
        Integer cols = gridValue(colsField.getText().toString());
        Integer rows = gridValue(rowsField.getText().toString());
        if (cols == null || rows == null || currentSelection == null) {
            return;
        }
        if (PatternImportGridGeometry.cellRect(currentSelection, 0, 0, cols, rows) == null) {
            return;
        }
        persistSemiAutoFlowPrefsIfValid();
        listener.onContinue(
                cols,
                rows,
                currentSelection,
                performanceSeekBar.getProgress());
    }

    /**
     * Picker callback: stores the new selection and refreshes both the summary and the preview,
     * since both depend on it.
     */
    private void updateCoordinates(RectF selection) {
        currentSelection = selection;
        refreshPerformanceSummary();
        refreshGridPreview();
    }

    /**
     * Passes the parsed counts to the picker, null for any field that is empty or invalid.
     */
    private void refreshGridPreview() {
        Integer cols = gridValue(colsField.getText().toString());
        Integer rows = gridValue(rowsField.getText().toString());
        coordinateView.updateGridPreview(cols, rows);
    }

    /**
     * Fills in 50 for a missing column or row count and a 1000 x 1000 rectangle when no selection
     * exists yet, so a summary can be shown before an image is ready.
     */
    private void refreshPerformanceSummary() {
        int cols = gridValue(colsField.getText().toString()) != null
                ? gridValue(colsField.getText().toString()) : 50;
        int rows = gridValue(rowsField.getText().toString()) != null
                ? gridValue(rowsField.getText().toString()) : 50;
        RectF selection = currentSelection != null
                ? currentSelection : new RectF(0, 0, 1000, 1000);
        PatternImportRecognitionPerformance.SamplingContext ctx =
                new PatternImportRecognitionPerformance.SamplingContext(cols, rows, selection);
        performanceView.setText(
                PatternImportRecognitionPerformance.summaryText(
                        performanceSeekBar.getProgress(),
                        deviceCaps,
                        ctx));
    }

    /**
     * Parses trimmed text and accepts only whole numbers from 1 to 1000. Null, empty or
     * non-numeric input, and values such as 0 or 1001, all give null.
     */
    private Integer gridValue(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(text);
            return value > 0 && value <= 1000 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int textPrimary(Context context) {
        return PatternImportRefineTheme.textPrimary(context);
    }

    private static int textSecondary(Context context) {
        return PatternImportRefineTheme.textSecondary(context);
    }

    /**
     * Field and cancel-button fill colour, taken from the theme's base surface colour.
     */
    private static int fieldBg(Context context) {
        return PatternImportRefineTheme.surfaceBase(context);
    }

    private static int dp(Context context, int value) {
        return PatternImportRefineTheme.dp(context, value);
    }
}
