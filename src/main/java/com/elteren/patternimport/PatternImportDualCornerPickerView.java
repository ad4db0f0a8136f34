/*
 * Edits one selection rectangle through two corner viewports: a top-left one and a bottom-right
 * one, each in its own column under a header with a title and four nudge buttons. configure seeds
 * the selection from a boundary, or else the whole image, and pushes it into both viewports. When
 * either viewport reports a change, commit reads that viewport's rectangle, copies it into the
 * other one, then tells the listener. setWideLayout rebuilds the view tree, using header rows and
 * columns that the constructor creates before its first call.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

class PatternImportDualCornerPickerView extends LinearLayout {

    /**
     * Receives the shared rectangle, in the same units as the image width and height used by
     * configure.
     */
    interface Listener {
        void onSelectionChanged(RectF selection);
    }

    private Listener listener;
    private PatternImportImageInfo imageInfo;
    private PatternImportTileNavigator tileNavigator;
    /**
     * Replaced, not mutated, on each configure or commit.
     */
    private RectF selection = new RectF();

    private final PatternImportCornerViewportView topLeftViewport;
    private final PatternImportCornerViewportView bottomRightViewport;

    PatternImportDualCornerPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        topLeftViewport = new PatternImportCornerViewportView(context,
                PatternImportCornerViewportView.Mode.TOP_LEFT);
        bottomRightViewport = new PatternImportCornerViewportView(context,
                PatternImportCornerViewportView.Mode.BOTTOM_RIGHT);
        // "tl" and "br" are the keys the nudge buttons pass back to nudge.
        topLeftHeaderRow = cornerHeaderRow(context, "左上角", "tl");
        bottomRightHeaderRow = cornerHeaderRow(context, "右下角", "br");
        columnLeft = new LinearLayout(context);
        columnLeft.setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(columnLeft);
        columnRight = new LinearLayout(context);
        columnRight.setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(columnRight);

        // Each viewport reports through commit with itself as the source, so the other viewport
        // can be synced.
        topLeftViewport.setListener(() -> commit(topLeftViewport));
        bottomRightViewport.setListener(() -> commit(bottomRightViewport));

        // layoutInitialized is still false here, so this first call always builds the tree.
        setWideLayout(false);
    }

    void setWideLayout(boolean wideLayout) {
        // Rebuilding is skipped when the mode is unchanged after the first build.
        if (layoutInitialized && this.wideLayout == wideLayout) return;
        this.wideLayout = wideLayout;
        layoutInitialized = true;
        removeAllViews();
        // addView throws if a view still has a parent, so each header and viewport is detached
        // before being added back.
        detachFromParent(topLeftHeaderRow);
        detachFromParent(topLeftViewport);
        detachFromParent(bottomRightHeaderRow);
        detachFromParent(bottomRightViewport);
        columnLeft.removeAllViews();
        columnRight.removeAllViews();

        setOrientation(VERTICAL);
        // 左上角放入 columnLeft、右下角放入 columnRight，每列内「标题 + 微调 + 视口」。
        columnLeft.addView(topLeftHeaderRow);
        // Viewports are 260dp tall in wide mode and 180dp otherwise, with 4dp above and below.
        columnLeft.addView(topLeftViewport, viewportLayoutParams(wideLayout));
        columnRight.addView(bottomRightHeaderRow);
        columnRight.addView(bottomRightViewport, viewportLayoutParams(wideLayout));
        addView(columnLeft);
        addView(columnRight);

        // Posted to run after this call returns, once the rebuilt tree has been attached and can
        // be laid out.
        post(() -> {
            topLeftViewport.ensureInitialViewportLayout();
            bottomRightViewport.ensureInitialViewportLayout();
        });
    }

    private static void detachFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * When boundary is null, info must be non-null because its width and height form the
     * full-image rectangle. The boundary's rectangle is copied, so later edits do not change it.
     */
    void configure(PatternImportImageInfo info, PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult boundary) {
        this.imageInfo = info;
        this.tileNavigator = navigator;
        if (boundary != null) {
            selection = new RectF(boundary.selection);
        } else {
            selection = new RectF(0, 0, info.width, info.height);
        }
        syncViewports();
        // The listener is notified right away, so it sees the starting selection even before any
        // user edit.
        if (listener != null) listener.onSelectionChanged(selection);
    }

    /**
     * Only non-zero deltas are forwarded, and each arrow button sets one axis, so one tap makes
     * one call. Any value other than "tl" targets the bottom-right viewport.
     */
    void nudge(String which, float dx, float dy) {
        if ("tl".equals(which)) {
            if (dx != 0) topLeftViewport.nudgeVertical(dx);
            if (dy != 0) topLeftViewport.nudgeHorizontal(dy);
        } else {
            if (dx != 0) bottomRightViewport.nudgeVertical(dx);
            if (dy != 0) bottomRightViewport.nudgeHorizontal(dy);
        }
    }

    /**
     * columns and rows are passed to both viewports unchanged, null included.
     */
    void updateGridPreview(Integer columns, Integer rows) {
        topLeftViewport.updateGridPreview(columns, rows);
        bottomRightViewport.updateGridPreview(columns, rows);
    }

    /**
     * The source viewport is not updated, because it already holds this rectangle.
     */
    private void commit(PatternImportCornerViewportView source) {
        selection = source.currentSelection();
        if (source != topLeftViewport) {
            topLeftViewport.updateSelection(selection);
        }
        if (source != bottomRightViewport) {
            bottomRightViewport.updateSelection(selection);
        }
        if (listener != null) listener.onSelectionChanged(selection);
    }

    /**
     * Both viewports get the same image, navigator and selection, then the same deferred initial
     * layout that setWideLayout uses.
     */
    private void syncViewports() {
        topLeftViewport.apply(imageInfo, tileNavigator, selection);
        bottomRightViewport.apply(imageInfo, tileNavigator, selection);
        post(() -> {
            topLeftViewport.ensureInitialViewportLayout();
            bottomRightViewport.ensureInitialViewportLayout();
        });
    }

    /**
     * Also covers children that super.setEnabled does not reach: both viewports and every nudge
     * button.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        topLeftViewport.setEnabled(enabled);
        bottomRightViewport.setEnabled(enabled);
        setNudgeRowsEnabled(enabled);
    }

    /** 上下左右微调按钮随 setEnabled 一起启用/禁用。 */
    private void setNudgeRowsEnabled(boolean enabled) {
        // Relies on cornerHeaderRow putting the title at index 0 and the nudge pad at index 1.
        // Changing that order breaks this cast.
        LinearLayout[] headers = { topLeftHeaderRow, bottomRightHeaderRow };
        for (LinearLayout header : headers) {
            LinearLayout pad = (LinearLayout) header.getChildAt(1);
            for (int j = 0; j < pad.getChildCount(); j++) {
                pad.getChildAt(j).setEnabled(enabled);
            }
        }
    }

    /**
     * The title has weight 1, so it fills the free width and pushes the nudge pad to the end of
     * the row.
     */
    private LinearLayout cornerHeaderRow(Context ctx, String title, String which) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        row.setBackgroundColor(Color.TRANSPARENT);

        TextView tv = new TextView(ctx);
        PatternImportRefineUIComponents.clearTextViewBackground(tv);
        tv.setText(title);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(PatternImportRefineTheme.textSecondary(ctx));
        row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(fineNudgeButtons(ctx, which));
        return row;
    }

    /**
     * Step per button tap, passed as dx or dy to nudge.
     */
    private static final float FINE_NUDGE = 0.5f;
    private LinearLayout topLeftHeaderRow;
    private LinearLayout bottomRightHeaderRow;
    private LinearLayout columnLeft;
    private LinearLayout columnRight;
    private boolean wideLayout;
    /**
     * False until the first setWideLayout call, which forces the first build.
     */
    private boolean layoutInitialized;

    /** 上 / 下 / 左 / 右各微调 0.5（一组 4 个 icon 按钮）。 */
    private LinearLayout fineNudgeButtons(Context ctx, String which) {
        // One pad per corner. All four buttons carry the same which key.
        LinearLayout pad = new LinearLayout(ctx);
        pad.setOrientation(HORIZONTAL);
        pad.setGravity(Gravity.END);
        pad.setBackground(PatternImportRefineTheme.roundedRect(
                ctx, PatternImportRefineTheme.surfaceBase(ctx), 10));
        int cluster = dp(4);
        pad.setPadding(cluster, cluster, cluster, cluster);

        // 左(-X)、右(+X)、上(-Y)、下(+Y)
        pad.addView(fineNudgeButton(ctx, R.drawable.ic_pattern_import_chevron_left, which, -FINE_NUDGE, 0));
        // Positive X moves right and positive Y moves down, matching the comment above.
        pad.addView(fineNudgeButton(ctx, R.drawable.ic_pattern_import_chevron_right, which, FINE_NUDGE, 0));
        pad.addView(fineNudgeButton(ctx, R.drawable.ic_pattern_import_chevron_up, which, 0, -FINE_NUDGE));
        pad.addView(fineNudgeButton(ctx, R.drawable.ic_pattern_import_chevron_down, which, 0, FINE_NUDGE));
        return pad;
    }

    /**
     * A 28dp square icon button with a 4dp start margin. Its click calls nudge with the fixed
     * deltas captured here.
     */
    private ImageButton fineNudgeButton(
            Context ctx, int iconRes, String which, float dx, float dy) {
        ImageButton b = new ImageButton(ctx);
        // Clears the platform's default button background before the rounded rectangle is applied.
        ViewCompat.setBackground(b, null);
        b.setBackgroundResource(0);
        b.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(b, ColorStateList.valueOf(PatternImportRefineTheme.primary(ctx)));
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        PatternImportRefineTheme.applyControlRoundedRect(
                b, ctx, PatternImportRefineTheme.primarySoftBg(ctx), 6f);
        int pad = dp(4);
        b.setPadding(pad, pad, pad, pad);
        b.setOnClickListener(v -> nudge(which, dx, dy));
        LayoutParams lp = new LayoutParams(dp(28), dp(28));
        lp.setMarginStart(dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    void applyThemeAppearance() {
        topLeftViewport.applyThemeAppearance();
        bottomRightViewport.applyThemeAppearance();
    }

    private LayoutParams viewportLayoutParams(boolean wide) {
        int m = dp(4);
        int h = dp(wide ? 260 : 180);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, h);
        lp.setMargins(0, m, 0, m);
        return lp;
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(4) is 11 and dp(180) is 495.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
