/*
 * Shows a full-screen page where the user checks and edits a list of legend entries (id, display
 * name, hex, suggested count), then confirms them. Construction copies and sorts the given entries
 * by code, ascending, and builds the view tree. It then may start a background decode of a crop
 * preview bitmap; when that bitmap arrives, a preview button is added and the preview overlay is
 * shown once on its own. Edits from row callbacks, the sort header and the palette picker all
 * change the one shared entries list, refresh the affected rows and pass the listener a copy.
 * Confirming locks interaction until the host calls setInteractionEnabled(true).
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Built and changed on the UI thread, as Android views require; the only work it moves off that
 * thread is the crop preview decode.
 */
final class PatternImportLegendConfirmView extends FrameLayout {
    /**
     * Callbacks to the host; onConfirm and onEntriesChanged each receive a fresh copy, so the host
     * cannot alter this page's list through them.
     */
    interface Listener {
        void onReAnalyze();
        void onConfirm(@NonNull List<PatternImportCustomLegendEntry> entries);

        /** 列表被修改（增删/颜色/数量/排序）后回调。 */
        void onEntriesChanged(@NonNull List<PatternImportCustomLegendEntry> entries);

        void onDismiss();
    }

    /**
     * CODE orders by PatternImportBeadColorOrder.compare on entry names; COUNT orders by
     * suggestedCount.
     */
    private enum SortKey { CODE, COUNT }

    private final Activity activity;
    private final String paletteKey;
    private final Map<String, String> strings;
    private final boolean showsReAnalyze;
    private final String screenTitle;
    private final String cropPreviewDataUrl;
    @Nullable private final PatternImportRefineContext defaultCropContext;
    /**
     * The single source of truth: the adapter reads rows from it by position, and every edit
     * replaces, removes or appends an element here before notifying anyone.
     */
    private final List<PatternImportCustomLegendEntry> entries = new ArrayList<>();

    private LinearLayout root;
    private LinearLayout topActionsRow;
    private TextView summaryView;
    private View listCard;
    private View bottomBar;
    private RecyclerView listView;

    private TextView codeSortBtn;
    private TextView countSortBtn;
    /**
     * With these defaults, the sort run in the constructor orders entries by code, ascending.
     */
    private SortKey sortKey = SortKey.CODE;
    private boolean sortAscending = true;

    @Nullable private PatternImportLegendCropPreviewOverlay cropPreview;
    /**
     * Stays null until the background decode succeeds; it gates both the preview button and
     * showCropPreview.
     */
    @Nullable private Bitmap cropPreviewImage;
    /**
     * maybeAutoShowPreview runs both from onAttachedToWindow and after the bitmap loads; this flag
     * limits the automatic display to the first of those calls that finds a bitmap.
     */
    private boolean didAutoShowPreview;
    private Button cancelBtn;
    private Button confirmBtn;
    /**
     * Set by confirmTapped and by setInteractionEnabled(false); it is cleared only by
     * setInteractionEnabled(true), so repeated confirm taps are ignored until the host re-enables
     * the page.
     */
    private boolean confirmInFlight;
    @Nullable
    private Listener listener;

    private Adapter adapter;

    PatternImportLegendConfirmView(Activity activity,
                                   @NonNull List<PatternImportCustomLegendEntry> entries,
                                   String paletteKey,
                                   Map<String, String> strings,
                                   boolean showsReAnalyze) {
        // Delegates with no custom title, no preview data URL and no refine context, so no crop
        // preview is ever loaded.
        this(activity, entries, paletteKey, strings, showsReAnalyze, null, null);
    }

    /**
     * 允许宿主传入自定义标题。
     */
    PatternImportLegendConfirmView(Activity activity,
                                   @NonNull List<PatternImportCustomLegendEntry> entries,
                                   String paletteKey,
                                   Map<String, String> strings,
                                   boolean showsReAnalyze,
                                   @Nullable String screenTitle) {
        this(activity, entries, paletteKey, strings, showsReAnalyze, screenTitle, null);
    }

    /**
     * Compatibility constructor for callers that do not provide refine context.
     */
    PatternImportLegendConfirmView(Activity activity,
                                   @NonNull List<PatternImportCustomLegendEntry> entries,
                                   String paletteKey,
                                   Map<String, String> strings,
                                   boolean showsReAnalyze,
                                   @Nullable String screenTitle,
                                   @Nullable String cropPreviewDataUrl) {
        this(activity, entries, paletteKey, strings, showsReAnalyze, screenTitle, cropPreviewDataUrl, null);
    }

    PatternImportLegendConfirmView(Activity activity,
                                   @NonNull List<PatternImportCustomLegendEntry> entries,
                                   String paletteKey,
                                   Map<String, String> strings,
                                   boolean showsReAnalyze,
                                   @Nullable String screenTitle,
                                   @Nullable String cropPreviewDataUrl,
                                   @Nullable PatternImportRefineContext defaultCropContext) {
        super(activity);
        this.activity = activity;
        this.paletteKey = paletteKey;
        // A null map becomes empty, so every getOrDefault lookup below falls back to its built-in
        // text.
        this.strings = strings != null ? strings : java.util.Collections.emptyMap();
        this.showsReAnalyze = showsReAnalyze;
        this.screenTitle = screenTitle;
        this.cropPreviewDataUrl = cropPreviewDataUrl;
        this.defaultCropContext = defaultCropContext;
        // Entries are copied into this page's own list, so removals, inserts and sorting never
        // touch the caller's list.
        this.entries.addAll(entries);
        // Sorting before build() means the adapter's first bind already sees the sorted order and
        // the header arrows match it.
        sortEntries();
        build();
        // Runs after build(), and the decode is asynchronous, so the top row is always built
        // without a preview button; applyLoadedCropPreview adds it later.
        loadOriginalCropPreview();
    }

    void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Only drops the reference; removing the overlay views is left to onDetachedFromWindow, which
     * removal from the parent triggers. onDismiss fires even if the page had no parent.
     */
    void dismiss() {
        if (cropPreview != null) {
            cropPreview = null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (listener != null) listener.onDismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every crop preview overlay in the same parent, not only the one this page
        // opened. It walks backwards so each removal doesn't shift the children still to be
        // visited.
        // The removal is posted so the parent's own detach pass over its children is not
        // disturbed.
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.post(() -> {
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    if (parent.getChildAt(i) instanceof PatternImportLegendCropPreviewOverlay) {
                        parent.removeViewAt(i);
                    }
                }
            });
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stacks the top bar, summary, action row, list card and bottom bar vertically inside a root
     * padded for window insets.
     */
    private void build() {
        setBackgroundColor(PatternImportRefineTheme.pageBackground(getContext()));

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(root);
        PatternImportWindowInsets.applyOverlayRootPadding(
                root,
                dp(16),
                dp(8),
                dp(16),
                0
        );
        root.addView(buildTopBar());
        root.addView(buildSummary());
        topActionsRow = buildTopActions();
        root.addView(topActionsRow);

        listCard = buildListCard();
        // Zero height with weight 1 lets the list card take all the height left after the
        // fixed-size rows.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        listLp.bottomMargin = dp(8);
        root.addView(listCard, listLp);

        bottomBar = buildBottomBar();
        root.addView(bottomBar);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        /** 挂到窗口后延迟到下一轮消息再尝试自动展示框选预览。 */
        post(this::maybeAutoShowPreview);
    }

    private View buildTopBar() {
        FrameLayout bar = new FrameLayout(activity);
        PatternImportRefineUIComponents.clearContainerBackground(bar);
        int pad = dimen(R.dimen.pattern_import_legend_crop_toolbar_pad_v);
        bar.setPadding(0, pad, 0, pad);

        cancelBtn = cancelNavButton();
        cancelBtn.setOnClickListener(v -> dismiss());

        TextView title = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(title);
        // A host-supplied title takes priority over the strings map and its default.
        title.setText(screenTitle != null ? screenTitle : strings.getOrDefault("legendConfirmTitle", "确认图例清单"));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(PatternImportRefineTheme.textPrimary(getContext()));
        int titleInset = dimen(R.dimen.pattern_import_legend_crop_toolbar_title_inset_h);
        title.setPadding(titleInset, 0, titleInset, 0);
        // The title spans the full bar width so it stays centered on screen; its horizontal inset
        // keeps text clear of the cancel button, which is added afterwards and so sits on top of
        // it at the start edge.
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        bar.addView(title, titleLp);

        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        bar.addView(cancelBtn, leftLp);

        return bar;
    }

    private Button cancelNavButton() {
        Button b = new Button(activity);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(strings.getOrDefault("legendCropCancel", "取消"));
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        int padH = dimen(R.dimen.pattern_import_legend_crop_toolbar_btn_pad_h);
        b.setPadding(padH, dp(8), padH, dp(8));
        b.setMinHeight(dp(36));
        b.setTextColor(PatternImportRefineTheme.textPrimary(getContext()));
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(activity, PatternImportRefineTheme.controlOnPage(getContext()), 10f);
        bg.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
        PatternImportRefineTheme.applyControlBackground(b, bg);
        return b;
    }

    private View buildSummary() {
        summaryView = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(summaryView);
        summaryView.setGravity(Gravity.CENTER);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summaryView.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
        summaryView.setPadding(dp(8), dp(12), dp(8), 0);
        updateSummary();
        return summaryView;
    }

    /**
     * 框选预览（左）+ 新增颜色（右）。
     */
    private LinearLayout buildTopActions() {
        // Assigns the field as well as returning it; build() assigns the same view again.
        topActionsRow = new LinearLayout(activity);
        topActionsRow.setOrientation(LinearLayout.HORIZONTAL);
        topActionsRow.setGravity(Gravity.CENTER);
        PatternImportRefineUIComponents.clearContainerBackground(topActionsRow);

        // Only true if a bitmap already exists when the row is built; otherwise
        // applyLoadedCropPreview inserts the button at index 0, which still places it left of the
        // add button.
        if (cropPreviewImage != null) {
            topActionsRow.addView(buildPreviewButton());
        }

        Button add = filledChip(strings.getOrDefault("legendConfirmAddColor", "＋ 新增颜色"));
        add.setOnClickListener(v -> appendColorFromPicker());
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addLp.leftMargin = dp(10);
        add.setLayoutParams(addLp);
        topActionsRow.addView(add);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(10);
        rowLp.bottomMargin = dp(12);
        rowLp.gravity = Gravity.CENTER_HORIZONTAL;
        topActionsRow.setLayoutParams(rowLp);
        return topActionsRow;
    }

    private Button buildPreviewButton() {
        Button preview = outlineChip(strings.getOrDefault("legendConfirmViewCrop", "查看原图对照"));
        preview.setOnClickListener(v -> showCropPreview());
        return preview;
    }

    /**
     * 在后台线程按 refine context 加载原图框选预览，失败时只写日志。
     */
    private void loadOriginalCropPreview() {
        // Without a refine context there is nothing to decode, so no preview button or auto-show
        // ever happens.
        if (defaultCropContext == null) {
            Log.e("PatternImportLegendConfirm", "original crop preview skipped: missing refine context");
            return;
        }
        // The decode runs on a plain background thread; only the result is handed back to the UI
        // thread, and a failed decode changes nothing on screen.
        new Thread(() -> {
            Bitmap loaded = PatternImportLegendDefaultCropPreview.load(activity, defaultCropContext);
            if (loaded == null) {
                Log.e("PatternImportLegendConfirm", "original crop preview decode failed projectId=" + defaultCropContext.projectId);
                return;
            }
            activity.runOnUiThread(() -> applyLoadedCropPreview(loaded));
        }).start();
    }

    /**
     * Called on the UI thread; it stores the bitmap, adds the button at position 0 and then tries
     * the one-time auto-show, which does nothing if it already ran.
     */
    private void applyLoadedCropPreview(@NonNull Bitmap loaded) {
        cropPreviewImage = loaded;
        if (topActionsRow != null) {
            Button preview = buildPreviewButton();
            topActionsRow.addView(preview, 0);
        }
        maybeAutoShowPreview();
    }

    private View buildListCard() {
        FrameLayout card = new FrameLayout(activity);
        PatternImportRefineTheme.applyControlBackground(card, PatternImportRefineTheme.roundedCard(activity, PatternImportRefineTheme.cardBackground(activity)));

        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setBackgroundColor(PatternImportRefineTheme.cardBackground(getContext()));

        inner.addView(buildSortHeader());

        View line = new View(activity);
        line.setBackgroundColor(PatternImportRefineTheme.border(getContext()));
        inner.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        // The list itself takes no focus, while FOCUS_AFTER_DESCENDANTS lets focusable children
        // inside rows, such as count fields, receive it.
        listView = new RecyclerView(activity);
        listView.setBackgroundColor(PatternImportRefineTheme.cardBackground(getContext()));
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        listView.setClipToPadding(false);
        // scrollFocusedIntoView is handed to the inset helper so the focused row control can be
        // scrolled back into view whenever that helper invokes it.
        PatternImportWindowInsets.applySheetScrollInsets(listView, 0, 0, 0, dp(8), this::scrollFocusedIntoView);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new Adapter();
        listView.setAdapter(adapter);
        inner.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        card.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return card;
    }

    /**
     * Lays out the header: the code label sits 30dp in; a weighted spacer pushes the count label
     * into a box as wide as legendCountStepperWidthDp; a fixed 36dp spacer follows at the end.
     */
    private View buildSortHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setMinimumHeight(dp(40));
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, dp(12), 0);
        header.setBackgroundColor(PatternImportRefineTheme.cardBackground(getContext()));

        codeSortBtn = sortLabel(strings.getOrDefault("legendConfirmColCode", "色号"), SortKey.CODE);
        countSortBtn = sortLabel(strings.getOrDefault("legendConfirmColCount", "数量"), SortKey.COUNT);

        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLp.leftMargin = dp(30);
        header.addView(codeSortBtn, codeLp);
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        FrameLayout countHolder = new FrameLayout(activity);
        PatternImportRefineUIComponents.clearContainerBackground(countHolder);
        countHolder.addView(countSortBtn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        header.addView(countHolder, new LinearLayout.LayoutParams(dp(PatternImportRefineTheme.legendCountStepperWidthDp()), ViewGroup.LayoutParams.MATCH_PARENT));
        View delSpacer = new View(activity);
        header.addView(delSpacer, new LinearLayout.LayoutParams(dp(36), 1));
        // The labels get their text only here and in applySort; sortLabel sets none.
        updateSortTitles();
        return header;
    }

    private TextView sortLabel(String title, SortKey key) {
        TextView label = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
        label.setOnClickListener(v -> applySort(key));
        return label;
    }

    /**
     * Footer with an optional re-analyze button and the confirm button; each takes eq() weight,
     * with a 12dp gap view between them when both are shown.
     */
    private View buildBottomBar() {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        wrap.setDividerPadding(0);
        wrap.setBackgroundColor(PatternImportRefineTheme.surfaceGlass(getContext()));
        wrap.setPadding(0, 0, 0, 0);
        PatternImportWindowInsets.applyNavigationBarPadding(wrap, 0, dp(8), 0, 0);

        if (showsReAnalyze) {
            Button redo = footerButton(strings.getOrDefault("legendConfirmReAnalyze", "重新解析"), false);
            redo.setOnClickListener(v -> {
                if (listener != null) listener.onReAnalyze();
            });
            wrap.addView(redo, eq());
            wrap.addView(new View(activity), new LinearLayout.LayoutParams(dp(12), 1));
        }

        Button confirm = footerButton(strings.getOrDefault("legendConfirmApply", "确认使用"), true);
        confirmBtn = confirm;
        confirm.setOnClickListener(v -> confirmTapped());
        wrap.addView(confirm, eq());
        return wrap;
    }

    /** 锁定或恢复页面交互；禁用期间忽略确认点击。 */
    void setInteractionEnabled(boolean enabled) {
        confirmInFlight = !enabled;
        if (cancelBtn != null) cancelBtn.setEnabled(enabled);
        if (confirmBtn != null) confirmBtn.setEnabled(enabled);
        if (bottomBar != null) setEnabledDeep(bottomBar, enabled);
        if (topActionsRow != null) setEnabledDeep(topActionsRow, enabled);
        if (listView != null) setEnabledDeep(listView, enabled);
    }

    /**
     * Recurses depth-first so every descendant, not only direct children, gets the same enabled
     * state.
     */
    private static void setEnabledDeep(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setEnabledDeep(g.getChildAt(i), enabled);
        }
    }

    private void maybeAutoShowPreview() {
        if (didAutoShowPreview || cropPreviewImage == null) return;
        didAutoShowPreview = true;
        showCropPreview();
    }

    /**
     * The overlay is hosted in this page's parent so it can float above the page; when the page is
     * not attached yet, the page itself hosts it.
     */
    private void showCropPreview() {
        if (cropPreviewImage == null) return;
        ViewGroup decor = (ViewGroup) getParent();
        if (decor == null) decor = this;

        /** 恢复该项目上次保存的预览浮层位置，拖动/缩放后再写回。 */
        PatternImportLegendCropLocalStore.PreviewOverlayLayout restoredLayout = null;
        if (defaultCropContext != null && !defaultCropContext.projectId.isEmpty()) {
            restoredLayout = PatternImportLegendCropLocalStore.readPreviewOverlay(activity, defaultCropContext.projectId);
        }
        // An empty project id turns off both restoring and saving the overlay position, because
        // the save callback below returns early in that case.
        final String layoutProjectId = defaultCropContext != null ? defaultCropContext.projectId : "";
        cropPreview = PatternImportLegendCropPreviewOverlay.show(
                decor,
                cropPreviewImage,
                strings.getOrDefault("legendConfirmCropTitle", "框选的图例（可拖动 / 缩放）"),
                restoredLayout,
                layout -> {
                    if (layoutProjectId.isEmpty()) return;
                    PatternImportLegendCropLocalStore.savePreviewOverlay(activity, layoutProjectId, layout);
                }
        );
    }

    /**
     * An empty list shows a notice and leaves the page enabled. Otherwise the page is locked
     * before onConfirm runs, and the host receives a copy of the list.
     */
    private void confirmTapped() {
        if (confirmInFlight) return;
        if (entries.isEmpty()) {
            PatternImportErrorDialog.present(activity, "提示", strings.getOrDefault("legendConfirmEmpty", "请至少保留一种有效色号"));
            return;
        }
        confirmInFlight = true;
        setInteractionEnabled(false);
        if (listener != null) listener.onConfirm(new ArrayList<>(entries));
    }

    /** 让 RecyclerView 把当前获得焦点的控件滚到可见区域。 */
    private void scrollFocusedIntoView() {
        // findFocus searches only within this page; the work is posted so it measures positions
        // after pending layout, such as an inset change, has been applied.
        View focused = findFocus();
        if (focused == null || listView == null) return;
        listView.post(() -> {
            // Converts the focused view's own drawing bounds into the list's coordinates, then
            // asks the list and its ancestors to scroll that rectangle on screen.
            Rect rect = new Rect();
            focused.getDrawingRect(rect);
            listView.offsetDescendantRectToMyCoords(focused, rect);
            listView.requestRectangleOnScreen(rect, false);
        });
    }

    /**
     * Tapping the active column flips its direction, and tapping the other column switches to it
     * in ascending order. Example: from CODE ascending, tap code to get CODE descending, then tap
     * count to get COUNT ascending. Any position may change, so the whole data set is refreshed
     * and the new order is reported as a change.
     */
    private void applySort(SortKey key) {
        if (sortKey == key) {
            sortAscending = !sortAscending;
        } else {
            sortKey = key;
            sortAscending = true;
        }
        sortEntries();
        updateSortTitles();
        adapter.notifyDataSetChanged();
        notifyEntriesChanged();
    }

    /**
     * Collections.sort is stable, so equal codes or counts keep their previous relative order.
     * Example counts 5, 2, 9 sort ascending to 2, 5, 9 and descending to 9, 5, 2.
     */
    private void sortEntries() {
        if (sortKey == SortKey.CODE) {
            Collections.sort(entries, (lhs, rhs) -> {
                int compared = PatternImportBeadColorOrder.compare(lhs.name, rhs.name);
                return sortAscending ? compared : -compared;
            });
            return;
        }
        Collections.sort(entries, (lhs, rhs) -> sortAscending
                ? Integer.compare(lhs.suggestedCount, rhs.suggestedCount)
                : Integer.compare(rhs.suggestedCount, lhs.suggestedCount));
    }

    private void updateSortTitles() {
        codeSortBtn.setText(strings.getOrDefault("legendConfirmColCode", "色号") + indicator(SortKey.CODE));
        countSortBtn.setText(strings.getOrDefault("legendConfirmColCount", "数量") + indicator(SortKey.COUNT));
    }

    /**
     * The inactive column shows both arrows; the active one shows only its current direction.
     */
    private String indicator(SortKey key) {
        if (sortKey != key) return " ↑↓";
        return sortAscending ? " ↑" : " ↓";
    }

    /**
     * Replaces every "{{count}}" with the number of entries, so three entries give "识别到 3 种豆子…"
     * with the default format; counts inside entries do not affect it.
     */
    private void updateSummary() {
        String format = strings.getOrDefault("legendConfirmDesc", "识别到 {{count}} 种豆子，请核对色号与数量");
        summaryView.setText(format.replace("{{count}}", String.valueOf(entries.size())));
    }

    /**
     * Ignores stale or out-of-range indexes, and ignores a replacement equal in all four compared
     * fields, so re-entering the same count or picking the row's own color sends no events.
     */
    private void replaceEntry(int index, @NonNull PatternImportCustomLegendEntry entry) {
        if (index < 0 || index >= entries.size()) return;
        PatternImportCustomLegendEntry current = entries.get(index);
        if (isSameEntry(current, entry)) return;
        entries.set(index, entry);
        safeNotifyItemChanged(index);
        updateSummary();
        notifyEntriesChanged();
    }

    /**
     * An index of -1, which getAdapterPosition can return for a row no longer in the adapter, is
     * dropped by the bounds check.
     */
    private void removeEntry(int index) {
        if (index < 0 || index >= entries.size()) return;
        entries.remove(index);
        safeNotifyItemRemoved(index);
        updateSummary();
        notifyEntriesChanged();
    }

    private void notifyEntriesChanged() {
        // Reads the listener once so the null check and the call use the same reference.
        Listener l = listener;
        if (l == null) return;
        l.onEntriesChanged(new ArrayList<>(entries));
    }

    /** 避免 RecyclerView 处于布局计算阶段时 notify 变更触发 IllegalStateException。 */
    private void safeNotifyItemChanged(int index) {
        if (listView == null || adapter == null) return;
        Runnable apply = () -> { if (index >= 0 && index < entries.size()) adapter.notifyItemChanged(index); };
        if (listView.isComputingLayout()) listView.post(apply);
        else apply.run();
    }

    private void safeNotifyItemRemoved(int index) {
        if (listView == null || adapter == null) return;
        Runnable apply = () -> adapter.notifyItemRemoved(index);
        if (listView.isComputingLayout()) listView.post(apply);
        else apply.run();
    }

    private void safeNotifyItemInserted(int index) {
        if (listView == null || adapter == null) return;
        Runnable apply = () -> adapter.notifyItemInserted(index);
        if (listView.isComputingLayout()) listView.post(apply);
        else apply.run();
    }

    /**
     * id, name, hex and suggestedCount are the fields compared; any difference counts as a change.
     */
    private static boolean isSameEntry(@NonNull PatternImportCustomLegendEntry a, @NonNull PatternImportCustomLegendEntry b) {
        return a.id.equals(b.id)
                && a.name.equals(b.name)
                && a.hex.equals(b.hex)
                && a.suggestedCount == b.suggestedCount;
    }

    /**
     * A color already in the list is not added twice; the list scrolls to it instead. A new color
     * is appended at the end with count 0 and is not re-sorted into the current order.
     */
    private void appendColorFromPicker() {
        openOmbPalettePicker(null, colorId -> {
            int idx = indexOfColor(colorId);
            if (idx >= 0) {
                listView.smoothScrollToPosition(idx);
                return;
            }
            String display = PatternImportPaletteLookup.beadCodeFor(colorId, paletteKey);
            String hex = hexForColor(colorId, paletteKey);
            entries.add(new PatternImportCustomLegendEntry(colorId, display, hex, 0));
            safeNotifyItemInserted(entries.size() - 1);
            updateSummary();
            listView.smoothScrollToPosition(entries.size() - 1);
            notifyEntriesChanged();
        });
    }

    /**
     * The row index comes from the time the picker opened and is checked again when a color is
     * picked. Picking a color held by another row scrolls there, keeping ids unique. The
     * replacement keeps the old suggested count.
     */
    private void openReplacePicker(int index) {
        openOmbPalettePicker(null, colorId -> {
            if (index < 0 || index >= entries.size()) return;
            int existing = indexOfColor(colorId);
            if (existing >= 0 && existing != index) {
                listView.smoothScrollToPosition(existing);
                return;
            }
            String display = PatternImportPaletteLookup.beadCodeFor(colorId, paletteKey);
            String hex = hexForColor(colorId, paletteKey);
            PatternImportCustomLegendEntry old = entries.get(index);
            replaceEntry(index, new PatternImportCustomLegendEntry(colorId, display, hex, old.suggestedCount));
        });
    }

    /**
     * The picker is hosted in the activity's content view rather than in this page; its onDismiss
     * does nothing here, so closing it without a pick leaves the list unchanged.
     */
    private void openOmbPalettePicker(@Nullable String preselectedId, @NonNull Consumer<String> onPick) {
        OmbPalettePickerConfig pickerConfig = new OmbPalettePickerConfig(
                paletteKey,
                PatternImportPaletteCatalogStore.recentColorIds(),
                preselectedId,
                null,
                strings
        );
        OmbPalettePicker.show(activity, (ViewGroup) activity.findViewById(android.R.id.content), pickerConfig,
                new OmbPalettePicker.Listener() {
                    @Override
                    public void onPick(@NonNull String colorId) {
                        onPick.accept(colorId);
                    }

                    @Override
                    public void onDismiss() {}
                });
    }

    /**
     * Linear search by id that returns the first match, or -1 if no entry has that id.
     */
    private int indexOfColor(@NonNull String colorId) {
        for (int i = 0; i < entries.size(); i++) {
            if (colorId.equals(entries.get(i).id)) return i;
        }
        return -1;
    }

    /**
     * Scans the palette's sorted colors for the id and falls back to a fixed hex when the id is
     * absent from that palette.
     */
    private static String hexForColor(@NonNull String colorId, String paletteKey) {
        List<PatternImportPaletteLookup.ColorEntry> colors = PatternImportPaletteLookup.sortedColors(paletteKey);
        for (PatternImportPaletteLookup.ColorEntry c : colors) {
            if (colorId.equals(c.id)) return c.hex;
        }
        return "#E2E8F0";
    }

    private Button outlineChip(String title) {
        Button b = new Button(activity);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(title);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(PatternImportRefineTheme.primary(getContext()));
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(activity, PatternImportRefineTheme.controlOnPage(getContext()), 10f);
        bg.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
        PatternImportRefineTheme.applyControlBackground(b, bg);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        return b;
    }

    private Button filledChip(String title) {
        Button b = new Button(activity);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(title);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.WHITE);
        PatternImportRefineTheme.applyControlRoundedRect(b, activity, PatternImportRefineTheme.primary(getContext()), 10f);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        return b;
    }

    private Button footerButton(String title, boolean filled) {
        Button b = new Button(activity);
        b.setText(title);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinHeight(dp(48));
        if (filled) {
            b.setTextColor(Color.WHITE);
            PatternImportRefineTheme.applyControlRoundedRect(b, activity, PatternImportRefineTheme.primary(getContext()), 12f);
        } else {
            b.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
            GradientDrawable bg = PatternImportRefineTheme.roundedRect(activity, PatternImportRefineTheme.controlOnPage(getContext()), 12f);
            bg.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
            PatternImportRefineTheme.applyControlBackground(b, bg);
        }
        return b;
    }

    /**
     * Zero width with weight 1 makes footer buttons split the row equally after any fixed gap.
     */
    private LinearLayout.LayoutParams eq() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private int dp(int value) {
        return PatternImportRefineTheme.dp(getContext(), value);
    }

    /**
     * Resource dimensions are floating-point pixels; rounding gives the integer values that
     * padding and insets need.
     */
    private int dimen(int resId) {
        return Math.round(getResources().getDimension(resId));
    }

    /**
     * Has a single view type; every row is a new PatternImportLegendEntryCell given the same
     * strings map, and rows are read straight from entries by position.
     */
    private final class Adapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PatternImportLegendEntryCell cell = new PatternImportLegendEntryCell(activity);
            cell.setStrings(strings);
            cell.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RowHolder(cell);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            holder.bind(entries.get(position), position);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    private final class RowHolder extends RecyclerView.ViewHolder {
        private final PatternImportLegendEntryCell cell;

        RowHolder(PatternImportLegendEntryCell cell) {
            super(cell);
            this.cell = cell;
        }

        void bind(PatternImportCustomLegendEntry entry, int index) {
            cell.bind(entry, strings.getOrDefault("legendConfirmTapReplace", "点击替换"));
            // Matching the list's enabled state keeps rows bound while the page is locked disabled
            // like the rest.
            setEnabledDeep(cell, listView.isEnabled());
            // Clears any count-field focus callback on the reused cell.
            cell.setOnCountFieldFocused(null);
            // 回调时取当前位置：删除行后其余行不会重新绑定，绑定时的下标会过期
            cell.setCallback(new PatternImportLegendEntryCell.Callback() {
                @Override public void onDecrement() { adjustAt(getAdapterPosition(), -1); }
                @Override public void onIncrement() { adjustAt(getAdapterPosition(), 1); }
                @Override public void onReplace() { openReplacePicker(getAdapterPosition()); }
                @Override public void onCountChanged(int newValue) { setCountAt(getAdapterPosition(), newValue); }
                @Override public void onDelete() { removeEntry(getAdapterPosition()); }
            });
        }

        /**
         * Clamps at zero: at count 0, a decrement gives max(0, -1) = 0, which equals the old
         * value, so nothing changes and no event fires. The cell's count is updated in place
         * instead of rebinding the row, and the summary is not touched because the number of
         * entries is unchanged.
         */
        private void adjustAt(int index, int delta) {
            if (index < 0 || index >= entries.size()) return;
            PatternImportCustomLegendEntry old = entries.get(index);
            int nextCount = Math.max(0, old.suggestedCount + delta);
            if (nextCount == old.suggestedCount) return;
            entries.set(index, new PatternImportCustomLegendEntry(old.id, old.name, old.hex, nextCount));
            cell.setSuggestedCount(nextCount);
            notifyEntriesChanged();
        }

        /**
         * Negative input is clamped to 0; routing through replaceEntry means an unchanged value
         * sends no events, while a changed one rebinds the row through the adapter.
         */
        private void setCountAt(int index, int newValue) {
            if (index < 0 || index >= entries.size()) return;
            PatternImportCustomLegendEntry old = entries.get(index);
            int nextCount = Math.max(0, newValue);
            replaceEntry(index, new PatternImportCustomLegendEntry(old.id, old.name, old.hex, nextCount));
        }
    }
}
