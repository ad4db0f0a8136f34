package com.elteren.patternimport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 微调页：整图总览 + 按色号分组的格子缩略图，可多选改色或移入待分配，并从这里启动 AI 图例识别。
 * The store and the context are the screen's state; the plugin reads them back through the
 * members below when it saves a draft or settles deferred charges.
 */
final class PatternImportRefineView extends FrameLayout {
    private static final String TAG = "PatternImportRefine";

    interface Listener {
        void onBackToAlign();

        void onPostpone();

        void onComplete();

        void onCancel();

        void onPersistDraft();
    }

    private final Activity activity;
    private final PatternImportRefineGridStore store;
    private final PatternImportRefineContext context;
    private final Listener listener;
    private final String paletteKey;
    private final LinearLayout body;
    private final FrameLayout canvasHolder;
    private final PatternImportRefineCanvasView canvas;
    private final LinearLayout panel;
    private final PatternImportRefineGroupNavBar navBar;
    private final TextView summary;
    private final Button selectAllButton;
    private final Button recycleButton;
    private final Button recolorButton;
    private final RecyclerView grid;
    private final GridLayoutManager gridLayout;
    private final PatternImportRefineGridSpacing gridSpacing;
    private final PatternImportRefineUnlockBannerView unlockBanner;
    private final PatternImportRefineFooterBar footer;
    private final PatternImportLegendAnalysisProgressPanel progressPanel;
    private final int itemSizePx;
    private PatternImportRefineHintBannerView hintBanner;
    private PatternImportRefineThumbnailProvider thumbnails;
    private List<PatternImportRefineDisplayGroup> groups = new ArrayList<>();
    private int groupIndex;
    /** Cell keys ("row_col") selected in the current group. */
    private final Set<String> selected = new HashSet<>();
    private PatternImportLegendCropView cropView;
    private PatternImportLegendConfirmView confirmView;
    /** The page's answer to the last legend payment check, passed on with the analysis request. */
    private boolean legendUseMonthlyCard;
    private boolean legendDeferPayment;
    private String legendChargeId;
    private boolean disposed;

    PatternImportRefineView(
            Activity activity,
            PatternImportRefineGridStore store,
            PatternImportRefineContext context,
            Listener listener) {
        super(activity);
        this.activity = activity;
        this.store = store;
        this.context = context;
        this.listener = listener;
        this.paletteKey = context.paletteKey;
        itemSizePx = dp(PatternImportRefineCellSelectionStyle.LAYOUT_ITEM_SIZE_DP);
        setBackgroundColor(PatternImportRefineTheme.pageBackground(activity));
        setClickable(true);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        PatternImportWindowInsets.applyOverlayRootPadding(column, 0, dp(8), 0, 0);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), 0, dp(12), dp(8));

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = PatternImportRefineUIComponents.plainTextView(activity);
        title.setText(ui("refineTitle", "微调色号"));
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(PatternImportRefineTheme.textPrimary(activity));
        title.setGravity(Gravity.CENTER);
        topBar.addView(toolbarButton(ui("refineCancel", "取消"), false, v -> confirmCancel()), wrap());
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        topBar.addView(toolbarButton(ui("refineAiLegend", "AI 识别图例"), true, v -> startLegendFlow()), wrap());
        content.addView(topBar, matchWrap(0));

        unlockBanner = PatternImportRefineUIComponents.unlockBanner(activity);
        content.addView(unlockBanner, matchWrap(dp(8)));
        hintBanner = PatternImportRefineUIComponents.hintBanner(activity, () -> hintBanner.setVisibility(GONE));
        content.addView(hintBanner, matchWrap(dp(8)));

        canvas = new PatternImportRefineCanvasView(activity);
        canvas.store = store;
        canvas.listener = this::onCanvasCellTapped;
        canvasHolder = new FrameLayout(activity);
        canvasHolder.setBackgroundColor(PatternImportRefineTheme.canvasBg(activity));
        canvasHolder.addView(canvas, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        canvasHolder.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> post(this::fitCanvas));

        navBar = new PatternImportRefineGroupNavBar(activity, paletteKey);
        navBar.setDelegate(new PatternImportRefineGroupNavBar.Delegate() {
            @Override
            public void onPrevious() {
                showGroup(groupIndex - 1);
            }

            @Override
            public void onNext() {
                showGroup(groupIndex + 1);
            }

            @Override
            public void onSelectGroup(int index) {
                showGroup(index);
            }
        });
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        summary = PatternImportRefineUIComponents.plainTextView(activity);
        summary.setTextSize(12f);
        summary.setTextColor(PatternImportRefineTheme.textSecondary(activity));
        actions.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        selectAllButton = toolbarButton(ui("refineSelectAll", "全选"), false, v -> toggleSelectAll());
        recycleButton = toolbarButton(ui("refineRecycle", "移入待分配"), false, v -> assignSelection("-1"));
        recolorButton = toolbarButton(ui("refineRecolor", "改色"), true, v -> openPicker());
        actions.addView(selectAllButton, wrap());
        actions.addView(recycleButton, wrap());
        actions.addView(recolorButton, wrap());

        gridLayout = new GridLayoutManager(activity, 3);
        gridSpacing = new PatternImportRefineGridSpacing(PatternImportRefineCellSelectionStyle.layoutGapPx(activity), 3);
        grid = new RecyclerView(activity);
        grid.setLayoutManager(gridLayout);
        grid.addItemDecoration(gridSpacing);
        grid.setAdapter(new CellAdapter());
        MarqueeSelection marquee = new MarqueeSelection();
        grid.addItemDecoration(marquee);
        grid.addOnItemTouchListener(marquee);
        grid.setClipToPadding(false);
        grid.setPadding(
                dimen(R.dimen.pattern_import_refine_grid_pad_h),
                dimen(R.dimen.pattern_import_refine_grid_pad_top),
                dimen(R.dimen.pattern_import_refine_grid_pad_h),
                dimen(R.dimen.pattern_import_refine_grid_pad_bottom));
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> post(this::fitSpanCount));
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (dy != 0) {
                    prefetchVisible();
                }
            }
        });

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(navBar, matchWrap(dp(8)));
        panel.addView(actions, matchWrap(dp(8)));
        panel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        body = new LinearLayout(activity);
        body.addView(canvasHolder);
        body.addView(panel);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        bodyLp.topMargin = dp(8);
        content.addView(body, bodyLp);

        footer = PatternImportRefineUIComponents.footerBar(activity);
        footer.bind(new PatternImportRefineFooterBar.Listener() {
            @Override
            public void onBack() {
                listener.onBackToAlign();
            }

            @Override
            public void onPostpone() {
                listener.onPostpone();
            }

            @Override
            public void onComplete() {
                listener.onComplete();
            }
        });
        applyWideLayout(false, 0);
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(footer, matchWrap(0));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressPanel = PatternImportRefineUIComponents.progressPanel(activity);

        // Without preview strips the grid still works and shows each cell's palette colour.
        try {
            thumbnails = new PatternImportRefineThumbnailProvider(activity.getApplicationContext(), context);
            thumbnails.setEvictionListener(new PatternImportRefineThumbnailProvider.EvictionListener() {
                @Override
                public void onCacheClearing() {
                    forEachHolder(holder -> holder.image.setImageBitmap(null));
                }

                @Override
                public void onThumbnailEvicted(@NonNull String cellKey) {
                    forEachHolder(holder -> {
                        if (cellKey.equals(key(holder.cell))) {
                            holder.image.setImageBitmap(null);
                        }
                    });
                }
            });
        } catch (Exception error) {
            Log.e(TAG, "thumbnail provider unavailable projectId=" + context.projectId, error);
        }
        refresh(null);
        post(() -> PatternImportRefinePresentTiming.finish("refine-view-first-frame"));
    }

    /** Never null; charges without an id get one here, and it is kept for later reads and the draft. */
    PatternImportDeferredChargesSnapshot deferredChargesSnapshot() {
        PatternImportDeferredChargesSnapshot snapshot = PatternImportDeferredChargesSnapshot.merge(
                context.deferredXhsImport, context.deferredAiLegendCharge).ensureChargeIds();
        context.deferredXhsImport = snapshot.xhsImport;
        context.deferredAiLegendCharge = snapshot.aiLegendAnalysis;
        return snapshot;
    }

    PatternImportLegendDeferredCharge deferredCharge() {
        return context.deferredAiLegendCharge;
    }

    /** A postponed draft keeps recycled and empty cells; a finished one leaves them blank. */
    List<List<String>> currentGrid(boolean postpone) {
        return postpone ? store.gridValues(paletteKey) : store.finalGridValues(paletteKey);
    }

    List<PatternImportCellRecord> exportRecords() {
        return store.exportRecords();
    }

    boolean isLegendUnlocked() {
        return context.legendUnlocked;
    }

    List<PatternImportCustomLegendEntry> customLegend() {
        return new ArrayList<>(context.customLegend);
    }

    void showBillingSettling(String message) {
        progressPanel.presentOn(this);
        progressPanel.update(0.5f, message);
    }

    void hideBillingSettling() {
        progressPanel.dismiss();
    }

    /** Stops thumbnail decoding and recycles the cached bitmaps; a second call does nothing. */
    void releaseThumbnailBitmaps() {
        PatternImportRefineThumbnailProvider provider = thumbnails;
        thumbnails = null;
        if (provider != null) {
            provider.shutdown();
        }
    }

    /**
     * Closes the legend screens, which read the region decoder the plugin closes next. The view
     * itself stays usable for the billing progress shown after a save.
     */
    void dispose() {
        disposed = true;
        releaseThumbnailBitmaps();
        if (cropView != null) {
            cropView.dismiss();
            cropView = null;
        }
        if (confirmView != null && confirmView.getParent() != null) {
            confirmView.dismiss();
        }
        confirmView = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(() -> applyWideLayout(PatternImportWideLayout.isWide(getContext()), w));
    }

    /** Wide screens put the group panel in a side bar a third of the width. */
    private void applyWideLayout(boolean wide, int width) {
        footer.setWideLayout(wide);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        canvasHolder.setLayoutParams(new LinearLayout.LayoutParams(
                wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1f));
        LinearLayout.LayoutParams panelLp = wide
                ? new LinearLayout.LayoutParams(Math.round(width * PatternImportWideLayout.REFINE_SIDEBAR_WIDTH_FRACTION),
                        ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.5f);
        panelLp.setMargins(wide ? dp(12) : 0, wide ? 0 : dp(8), 0, 0);
        panel.setLayoutParams(panelLp);
    }

    /** Sizes the overview so the whole grid fits its holder, centred. */
    private void fitCanvas() {
        if (store.cols <= 0 || store.rows <= 0 || canvasHolder.getWidth() <= 0 || canvasHolder.getHeight() <= 0) {
            return;
        }
        float size = Math.max(1f, Math.min(canvasHolder.getWidth() / (float) store.cols,
                canvasHolder.getHeight() / (float) store.rows));
        int width = Math.round(size * store.cols);
        int height = Math.round(size * store.rows);
        canvas.cellPixelSize = size;
        if (canvas.getLayoutParams().width != width || canvas.getLayoutParams().height != height) {
            canvas.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
        canvas.invalidate();
    }

    private void fitSpanCount() {
        int span = PatternImportRefineGridSpacing.computeSpanCount(grid.getWidth(),
                grid.getPaddingLeft(), itemSizePx, PatternImportRefineCellSelectionStyle.layoutGapPx(getContext()));
        if (span != gridLayout.getSpanCount()) {
            gridLayout.setSpanCount(span);
            gridSpacing.setSpanCount(span);
            grid.post(this::prefetchVisible);
        }
    }

    /** Rebuilds the groups after an edit and stays on the group of keepColorId when it still exists. */
    private void refresh(String keepColorId) {
        groups = store.displayGroups(paletteKey);
        int index = PatternImportRefineGroupLookup.indexOfGroup(groups, keepColorId, paletteKey);
        showGroup(index >= 0 ? index : Math.min(groupIndex, groups.size() - 1));
        canvas.invalidate();
        unlockBanner.setVisibility(context.legendUnlocked ? VISIBLE : GONE);
        unlockBanner.updateStrings(ui("refineLegendUnlocked", "已解锁 AI 图例"),
                ui("refineLegendColors", "{{count}} 种颜色")
                        .replace("{{count}}", String.valueOf(context.customLegend.size())));
    }

    private void showGroup(int index) {
        groupIndex = Math.max(0, Math.min(index, groups.size() - 1));
        selected.clear();
        navBar.update(groups, groupIndex);
        grid.getAdapter().notifyDataSetChanged();
        grid.scrollToPosition(0);
        updateSelectionState();
        grid.post(this::prefetchVisible);
    }

    private PatternImportRefineDisplayGroup group() {
        return groups.isEmpty() ? null : groups.get(groupIndex);
    }

    private void updateSelectionState() {
        PatternImportRefineDisplayGroup group = group();
        int total = group == null ? 0 : group.cells.size();
        summary.setText(ui("refineGroupSummary", "{{label}} · {{count}} 格 · 已选 {{selected}} · 待分配 {{recycle}}")
                .replace("{{label}}", group == null ? "" : group.label)
                .replace("{{count}}", String.valueOf(total))
                .replace("{{selected}}", String.valueOf(selected.size()))
                .replace("{{recycle}}", String.valueOf(store.recycleCount())));
        selectAllButton.setText(total > 0 && selected.size() == total
                ? ui("refineSelectNone", "取消全选") : ui("refineSelectAll", "全选"));
        setEnabled(selectAllButton, total > 0);
        setEnabled(recycleButton, !selected.isEmpty() && !"-1".equals(group.colorId));
        setEnabled(recolorButton, !selected.isEmpty());
        forEachHolder(holder -> holder.ring.setVisibility(selected.contains(key(holder.cell)) ? VISIBLE : INVISIBLE));
    }

    private void toggleSelectAll() {
        PatternImportRefineDisplayGroup group = group();
        if (group == null) {
            return;
        }
        if (selected.size() == group.cells.size()) {
            selected.clear();
        } else {
            for (PatternImportRefineCell cell : group.cells) {
                selected.add(key(cell));
            }
        }
        updateSelectionState();
    }

    private void toggleCell(PatternImportRefineCell cell) {
        if (!selected.remove(key(cell))) {
            selected.add(key(cell));
        }
        updateSelectionState();
    }

    /** A tap on the overview opens the cell's group with that cell selected. */
    private void onCanvasCellTapped(int row, int col) {
        PatternImportRefineCell cell = store.cell(row, col);
        int index = cell == null ? -1 : PatternImportRefineGroupLookup.indexOfGroup(groups, cell.colorId, paletteKey);
        if (index < 0) {
            return;
        }
        showGroup(index);
        grid.scrollToPosition(group().cells.indexOf(cell));
        toggleCell(cell);
    }

    private void openPicker() {
        PatternImportRefineDisplayGroup group = group();
        if (group == null || selected.isEmpty()) {
            return;
        }
        Map<String, Integer> counts = new HashMap<>();
        for (PatternImportPaletteLookup.ColorEntry color : PatternImportPaletteLookup.sortedColors(paletteKey)) {
            counts.put(color.id, store.assignedCount(color.id, paletteKey));
        }
        OmbPalettePicker.show(activity, this, new OmbPalettePickerConfig(
                        paletteKey,
                        PatternImportPaletteCatalogStore.recentColorIds(),
                        group.colorId,
                        counts,
                        context.uiStrings),
                new OmbPalettePicker.Listener() {
                    @Override
                    public void onPick(String colorId) {
                        assignSelection(colorId);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
    }

    /** "-1" moves the selection to the recycle group. */
    private void assignSelection(String colorId) {
        PatternImportRefineDisplayGroup group = group();
        if (group == null || selected.isEmpty()) {
            return;
        }
        store.assignSelection(new HashSet<>(selected), colorId);
        refresh(group.colorId);
    }

    private void confirmCancel() {
        PatternImportSheetView sheet = new PatternImportSheetView(activity,
                ui("refineCancelTitle", "放弃本次导入？"),
                ui("refineCancelMsg", "当前微调结果不会保存。"));
        sheet.addAction(ui("refineCancelConfirm", "放弃导入"), true, listener::onCancel);
        sheet.addAction(ui("refineCancelKeep", "继续微调"), () -> { });
        sheet.show(this);
    }

    /** Thumbnails for the visible rows and OVERSCAN_ROWS rows around them. */
    private void prefetchVisible() {
        PatternImportRefineDisplayGroup group = group();
        if (thumbnails == null || group == null || group.cells.isEmpty()) {
            return;
        }
        int overscan = PatternImportRefineThumbnailConstants.OVERSCAN_ROWS * gridLayout.getSpanCount();
        int last = gridLayout.findLastVisibleItemPosition();
        int from = Math.max(0, gridLayout.findFirstVisibleItemPosition() - overscan);
        int to = Math.min(group.cells.size(), (last < 0 ? overscan : last + 1) + overscan);
        if (from < to) {
            thumbnails.prefetchGroup(new ArrayList<>(group.cells.subList(from, to)), keys -> forEachHolder(holder -> {
                if (thumbnails != null && keys.contains(key(holder.cell))) {
                    holder.image.setImageBitmap(thumbnails.cached(holder.cell));
                }
            }));
        }
    }

    /**
     * AI legend: the page checks payment, the user frames the legend, the page (or, when it sends
     * no legend, the analysis server) reads it, the user confirms, and the grid takes its colours.
     */
    private void startLegendFlow() {
        if (legendFlowOpen()) {
            return;
        }
        PatternImportLegendBridge.getInstance().requestPaymentCheck(true,
                (ok, proceed, useMonthlyCard, deferPayment, chargeId, errorCode, message) -> activity.runOnUiThread(() -> {
                    if (legendFlowOpen()) {
                        return;
                    }
                    if (!ok) {
                        showLegendError(message != null ? message : errorCode);
                        return;
                    }
                    if (!proceed) {
                        return;
                    }
                    legendUseMonthlyCard = useMonthlyCard;
                    legendDeferPayment = deferPayment;
                    legendChargeId = chargeId;
                    cropView = new PatternImportLegendCropView(activity, context.regionDecoder, context.imageFile,
                            context.imageWidth, context.imageHeight, context.selection, context.uiStrings,
                            context.legendCropMaxPayloadBytes, context.projectId);
                    cropView.setListener(this::analyzeLegend);
                    addView(cropView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }));
    }

    private void analyzeLegend(String cropDataUrl) {
        PatternImportLegendBridge.getInstance().requestAnalysis(cropDataUrl, legendDeferPayment, legendUseMonthlyCard,
                legendChargeId, (ok, legend, charge, errorCode, message) -> activity.runOnUiThread(() -> {
                    if (disposed) {
                        return;
                    }
                    if (!ok) {
                        showLegendError(message != null ? message : errorCode);
                        return;
                    }
                    if (charge != null) {
                        context.deferredAiLegendCharge = charge;
                    }
                    List<PatternImportCustomLegendEntry> entries = new ArrayList<>();
                    for (PatternImportCustomLegendEntry entry : legend) {
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                    if (!entries.isEmpty()) {
                        showLegendConfirm(entries, cropDataUrl);
                        return;
                    }
                    PatternImportLegendAnalysisClient.analyze(cropDataUrl.substring(cropDataUrl.indexOf(',') + 1), paletteKey,
                            (result, error) -> activity.runOnUiThread(() -> {
                                if (disposed) {
                                    return;
                                }
                                if (error != null) {
                                    showLegendError(error);
                                    return;
                                }
                                showLegendConfirm(result, cropDataUrl);
                            }));
                }));
    }

    private void showLegendError(String message) {
        if (cropView != null) {
            cropView.hideAnalysisProgress();
        }
        PatternImportErrorDialog.present(activity, "提示",
                message != null && !message.isEmpty() ? message : ui("legendAnalysisFailed", "图例识别失败"));
    }

    private void showLegendConfirm(List<PatternImportCustomLegendEntry> entries, String cropDataUrl) {
        if (cropView != null) {
            cropView.hideAnalysisProgress();
            cropView.dismiss();
            cropView = null;
        }
        confirmView = new PatternImportLegendConfirmView(activity, entries, paletteKey, context.uiStrings, true,
                null, cropDataUrl, context);
        confirmView.setListener(new PatternImportLegendConfirmView.Listener() {
            @Override
            public void onReAnalyze() {
                confirmView.dismiss();
                startLegendFlow();
            }

            @Override
            public void onConfirm(@NonNull List<PatternImportCustomLegendEntry> confirmed) {
                applyLegend(confirmed);
                confirmView.dismiss();
            }

            @Override
            public void onEntriesChanged(@NonNull List<PatternImportCustomLegendEntry> changed) {
            }

            @Override
            public void onDismiss() {
            }
        });
        addView(confirmView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Legend entries take the ids of the matching recognised groups; every cell then takes the
     * legend colour it matches, and cells matching none go to the recycle group.
     */
    private void applyLegend(List<PatternImportCustomLegendEntry> entries) {
        List<PatternImportCustomLegendEntry> merged =
                PatternImportRefineLegendRemap.mergeLegendMetadata(entries, store, paletteKey);
        PatternImportRefineDisplayGroup current = group();
        store.applyLegendRemap(colorId -> {
            for (PatternImportCustomLegendEntry entry : merged) {
                if (PatternImportPaletteLookup.sameSessionColor(colorId, entry.id, paletteKey)) {
                    return entry.id;
                }
            }
            return null;
        });
        context.customLegend.clear();
        context.customLegend.addAll(merged);
        context.legendUnlocked = true;
        refresh(current == null ? null : current.colorId);
        listener.onPersistDraft();
    }

    private boolean legendFlowOpen() {
        return disposed || (cropView != null && cropView.getParent() != null)
                || (confirmView != null && confirmView.getParent() != null);
    }

    private static String key(PatternImportRefineCell cell) {
        return cell == null ? "" : PatternImportRefineGridStore.cellKey(cell.row, cell.col);
    }

    private void forEachHolder(Consumer<CellHolder> action) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            action.accept((CellHolder) grid.getChildViewHolder(grid.getChildAt(i)));
        }
    }

    private Button toolbarButton(String label, boolean primary, View.OnClickListener click) {
        Button button = new Button(activity);
        if (primary) {
            PatternImportRefineUIComponents.styleRefineToolbarPrimaryButton(activity, button, label);
        } else {
            PatternImportRefineUIComponents.styleRefineToolbarButton(activity, button, label);
        }
        button.setOnClickListener(click);
        return button;
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    private LinearLayout.LayoutParams wrap() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(6));
        return lp;
    }

    private static LinearLayout.LayoutParams matchWrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private String ui(String key, String fallback) {
        return context.uiStrings.getOrDefault(key, fallback);
    }

    private int dp(int value) {
        return PatternImportRefineTheme.dp(getContext(), value);
    }

    private int dimen(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    private final class CellHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final GradientDrawable swatch = new GradientDrawable();
        final PatternImportRefineCellSelectionStyle.RingView ring;
        PatternImportRefineCell cell;

        CellHolder(FrameLayout item) {
            super(item);
            float radius = getResources().getDimension(R.dimen.pattern_import_refine_cell_radius);
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            swatch.setCornerRadius(radius);
            PatternImportRefineTheme.applyControlBackground(image, swatch);
            int content = dp(PatternImportRefineCellSelectionStyle.CONTENT_SIZE_DP);
            item.addView(image, new FrameLayout.LayoutParams(content, content, Gravity.CENTER));
            ring = new PatternImportRefineCellSelectionStyle.RingView(activity);
            ring.setContentCornerRadiusPx(radius);
            item.addView(ring, new FrameLayout.LayoutParams(itemSizePx, itemSizePx, Gravity.CENTER));
            item.setOnClickListener(v -> {
                if (cell != null) {
                    toggleCell(cell);
                }
            });
        }
    }

    private final class CellAdapter extends RecyclerView.Adapter<CellHolder> {
        @NonNull
        @Override
        public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout item = new FrameLayout(activity);
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSizePx));
            return new CellHolder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull CellHolder holder, int position) {
            holder.cell = group().cells.get(position);
            holder.swatch.setColor(PatternImportPaletteLookup.colorInt(holder.cell.colorId, paletteKey));
            Bitmap bitmap = thumbnails == null ? null : thumbnails.cached(holder.cell);
            holder.image.setImageBitmap(bitmap);
            holder.ring.setVisibility(selected.contains(key(holder.cell)) ? VISIBLE : INVISIBLE);
        }

        @Override
        public int getItemCount() {
            PatternImportRefineDisplayGroup group = group();
            return group == null ? 0 : group.cells.size();
        }
    }

    /** 长按后滑动：框内格子加入选择，拖动时画出选框。 */
    private final class MarqueeSelection extends RecyclerView.ItemDecoration
            implements RecyclerView.OnItemTouchListener {
        private final Paint fill = new Paint();
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF marquee = new RectF();
        private final GestureDetector longPress;
        private float startX;
        private float startY;
        private boolean active;

        MarqueeSelection() {
            fill.setColor(PatternImportRefineCellSelectionStyle.MARQUEE_FILL);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(PatternImportRefineCellSelectionStyle.MARQUEE_BLUE_500);
            stroke.setStrokeWidth(PatternImportRefineCellSelectionStyle.dpF(activity, 1));
            longPress = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(@NonNull MotionEvent event) {
                    active = true;
                    startX = event.getX();
                    startY = event.getY();
                    extend(event);
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
            longPress.onTouchEvent(event);
            // The event that starts the interception is not passed to onTouchEvent, so it is
            // handled here; a release right after the long press also ends here.
            if (active) {
                onTouchEvent(view, event);
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                active = false;
            } else {
                extend(event);
            }
            view.invalidate();
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private void extend(MotionEvent event) {
            marquee.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                    Math.max(startX, event.getX()), Math.max(startY, event.getY()));
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child.getLeft() <= marquee.right && child.getRight() >= marquee.left
                        && child.getTop() <= marquee.bottom && child.getBottom() >= marquee.top) {
                    selected.add(key(((CellHolder) grid.getChildViewHolder(child)).cell));
                }
            }
            updateSelectionState();
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (active) {
                canvas.drawRect(marquee, fill);
                canvas.drawRect(marquee, stroke);
            }
        }
    }
}
