package com.elteren.patternimport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 对齐阶段：格数步进、红色准星（网格起点）方向微调、蓝色准星（格宽）微调。
 */
final class PatternImportGridFittingAlignPanel extends LinearLayout {
    /**
     * Actions from the align panel's buttons. Every call is skipped while no callbacks are set.
     * onGridChange passes the stepped counts unclamped; the receiver bounds them.
     */
    interface Callbacks {
        void onGridChange(int cols, int rows);
        void onNudgeOffset(float dx, float dy);
        void onNudgeCellSize(float delta);
        void onCancel();
        void onNext();
    }

    /** Image pixels per press of a direction button. */
    private final float offsetNudgePx;
    /** Image pixels added to or taken from the cell size per press. */
    private final float sizeNudgePx;
    private final TextView colsValue;
    private final TextView rowsValue;
    private final TextView cellSizeValue;
    private final LinearLayout nudgeRow;
    private final Button cancelButton;
    private final Button nextButton;
    private final ArrayList<View> themedCards = new ArrayList<>();
    private final ArrayList<View> innerCards = new ArrayList<>();
    private final ArrayList<TextView> valueViews = new ArrayList<>();
    private Callbacks callbacks;
    private int cols;
    private int rows;
    private boolean wideLayout;

    PatternImportGridFittingAlignPanel(Context context, float offsetNudgePx, float sizeNudgePx) {
        super(context);
        this.offsetNudgePx = offsetNudgePx;
        this.sizeNudgePx = sizeNudgePx;
        PatternImportRefineUIComponents.clearContainerBackground(this);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        colsValue = valueView(context);
        rowsValue = valueView(context);
        cellSizeValue = valueView(context);
        nudgeRow = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(nudgeRow);
        nudgeRow.setOrientation(HORIZONTAL);
        nudgeRow.addView(offsetSection(context));
        nudgeRow.addView(cellSizeSection(context));
        cancelButton = PatternImportGridFittingUI.footerButton(context, "取消", false);
        nextButton = PatternImportGridFittingUI.footerButton(context, "下一步", true);
        applyNudgeRowLayout();

        int gap = PatternImportRefineTheme.dp(context, 8);
        addView(PatternImportGridFittingUI.caption(context,
                "红色准星对准图纸左上角，设好格数后将蓝色准星对准框选区域右下角。"));
        addView(gridCard(context));
        addView(nudgeRow);
        addView(footerRow(context));
        for (int i = 1; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).topMargin = gap;
        }
    }

    void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Wide layouts give the side rail its height, so the two nudge sections stack; narrow layouts
     * put them side by side. Called on every layout check, so an unchanged flag does nothing.
     */
    void setWideLayout(boolean wide) {
        if (wide == wideLayout) {
            return;
        }
        wideLayout = wide;
        applyNudgeRowLayout();
        requestLayout();
    }

    void applyThemeAppearance() {
        Context context = getContext();
        for (View card : themedCards) {
            PatternImportGridFittingUI.applyNestedCardStyle(card, context);
        }
        for (View card : innerCards) {
            PatternImportGridFittingUI.applyInnerSurfaceStyle(card, context);
        }
        for (TextView value : valueViews) {
            styleValue(context, value);
        }
        PatternImportGridFittingUI.applyFooterButtonTheme(context, cancelButton, false);
        PatternImportGridFittingUI.applyFooterButtonTheme(context, nextButton, true);
    }

    /** Shows the canvas's current grid; the steppers step from these counts. */
    void update(int cols, int rows, float cellSize) {
        this.cols = cols;
        this.rows = rows;
        colsValue.setText(String.valueOf(cols));
        rowsValue.setText(String.valueOf(rows));
        cellSizeValue.setText(String.format(Locale.US, "%.2f", cellSize));
    }

    private View gridCard(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int pad = PatternImportRefineTheme.dp(context, 8);
        card.setPadding(pad, pad, pad, pad);
        PatternImportGridFittingUI.applyNestedCardStyle(card, context);
        themedCards.add(card);
        card.addView(stepper(context, "列数", colsValue, 1, 0), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(stepper(context, "行数", rowsValue, 0, 1), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return card;
    }

    /** 标题 + [−][数值][+]；colStep/rowStep 选定该步进器改变哪一维。 */
    private View stepper(Context context, String label, TextView value, int colStep, int rowStep) {
        LinearLayout column = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(column);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(PatternImportGridFittingUI.caption(context, label));
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int height = getResources().getDimensionPixelSize(R.dimen.pattern_import_grid_stepper_height);
        row.addView(PatternImportGridFittingUI.axisStepButton(context, R.drawable.ic_pattern_import_minus,
                view -> gridChange(cols - colStep, rows - rowStep)));
        LayoutParams valueLp = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.pattern_import_grid_stepper_width), height);
        valueLp.setMarginStart(PatternImportRefineTheme.dp(context, 4));
        valueLp.setMarginEnd(PatternImportRefineTheme.dp(context, 4));
        row.addView(value, valueLp);
        row.addView(PatternImportGridFittingUI.axisStepButton(context, R.drawable.ic_pattern_import_plus,
                view -> gridChange(cols + colStep, rows + rowStep)));
        LayoutParams rowLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = PatternImportRefineTheme.dp(context, 4);
        column.addView(row, rowLp);
        return column;
    }

    /** Red crosshair: a d-pad that moves the grid origin by offsetNudgePx per press. */
    private View offsetSection(Context context) {
        int bg = ContextCompat.getColor(context, R.color.pattern_import_nudge_red_bg);
        int tint = ContextCompat.getColor(context, R.color.pattern_import_nudge_red_text);
        LinearLayout pad = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(pad);
        pad.setOrientation(VERTICAL);
        pad.setGravity(Gravity.CENTER);
        pad.addView(nudgeButton(context, R.drawable.ic_pattern_import_chevron_up, bg, tint,
                () -> nudgeOffset(0f, -offsetNudgePx)));
        LinearLayout middle = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(middle);
        middle.setOrientation(HORIZONTAL);
        middle.setGravity(Gravity.CENTER);
        middle.addView(nudgeButton(context, R.drawable.ic_pattern_import_chevron_left, bg, tint,
                () -> nudgeOffset(-offsetNudgePx, 0f)));
        // The empty centre keeps the four directions in a cross.
        middle.addView(new View(context), new LayoutParams(nudgeButtonSize(), nudgeButtonSize()));
        middle.addView(nudgeButton(context, R.drawable.ic_pattern_import_chevron_right, bg, tint,
                () -> nudgeOffset(offsetNudgePx, 0f)));
        pad.addView(middle);
        pad.addView(nudgeButton(context, R.drawable.ic_pattern_import_chevron_down, bg, tint,
                () -> nudgeOffset(0f, offsetNudgePx)));
        return section(context, R.drawable.ic_pattern_import_scope, "红色准星 · 位置", tint, pad);
    }

    /** Blue crosshair: minus and plus change the cell size by sizeNudgePx per press. */
    private View cellSizeSection(Context context) {
        int bg = ContextCompat.getColor(context, R.color.pattern_import_nudge_blue_bg);
        int tint = ContextCompat.getColor(context, R.color.pattern_import_nudge_blue_text);
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.addView(nudgeButton(context, R.drawable.ic_pattern_import_minus, bg, tint,
                () -> nudgeCellSize(-sizeNudgePx)));
        LayoutParams valueLp = new LayoutParams(0,
                getResources().getDimensionPixelSize(R.dimen.pattern_import_grid_stepper_height), 1f);
        valueLp.setMarginStart(PatternImportRefineTheme.dp(context, 6));
        valueLp.setMarginEnd(PatternImportRefineTheme.dp(context, 6));
        row.addView(cellSizeValue, valueLp);
        row.addView(nudgeButton(context, R.drawable.ic_pattern_import_plus, bg, tint,
                () -> nudgeCellSize(sizeNudgePx)));
        return section(context, R.drawable.ic_pattern_import_viewfinder, "蓝色准星 · 格宽 px", tint, row);
    }

    /** Header over a control block of the d-pad's height, on the inner surface. */
    private View section(Context context, int iconRes, String title, int color, View controls) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(VERTICAL);
        int pad = PatternImportRefineTheme.dp(context, 8);
        section.setPadding(pad, pad, pad, pad);
        PatternImportGridFittingUI.applyInnerSurfaceStyle(section, context);
        innerCards.add(section);
        section.addView(PatternImportGridFittingUI.labeledHeader(context, iconRes, title, color));
        LinearLayout holder = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(holder);
        holder.setGravity(Gravity.CENTER);
        holder.addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams holderLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.pattern_import_grid_fitting_dpad_height));
        holderLp.topMargin = PatternImportRefineTheme.dp(context, 6);
        section.addView(holder, holderLp);
        return section;
    }

    private ImageButton nudgeButton(Context context, int iconRes, int fill, int tint, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(tint));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.pattern_import_grid_fitting_press_radius));
        background.setColor(fill);
        PatternImportRefineTheme.applyControlBackground(button, background);
        button.setOnClickListener(view -> action.run());
        button.setLayoutParams(new LayoutParams(nudgeButtonSize(), nudgeButtonSize()));
        return button;
    }

    private LinearLayout footerRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        cancelButton.setOnClickListener(view -> {
            if (callbacks != null) {
                callbacks.onCancel();
            }
        });
        nextButton.setOnClickListener(view -> {
            if (callbacks != null) {
                callbacks.onNext();
            }
        });
        row.addView(cancelButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View gap = new View(context);
        row.addView(gap, new LayoutParams(PatternImportRefineTheme.dp(context, 8), 0));
        row.addView(nextButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    private void applyNudgeRowLayout() {
        nudgeRow.setOrientation(wideLayout ? VERTICAL : HORIZONTAL);
        int gap = PatternImportRefineTheme.dp(getContext(), 8);
        for (int i = 0; i < nudgeRow.getChildCount(); i++) {
            LayoutParams lp = wideLayout
                    ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) {
                if (wideLayout) {
                    lp.topMargin = gap;
                } else {
                    lp.setMarginStart(gap);
                }
            }
            nudgeRow.getChildAt(i).setLayoutParams(lp);
        }
    }

    private TextView valueView(Context context) {
        TextView view = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(view);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // One line that shrinks to its box, which is narrow on small screens.
        view.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        view.setText("--");
        styleValue(context, view);
        valueViews.add(view);
        return view;
    }

    private void styleValue(Context context, TextView view) {
        view.setTextColor(PatternImportRefineTheme.textPrimary(context));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.pattern_import_grid_fitting_value_radius));
        background.setColor(PatternImportRefineTheme.cardBackground(context));
        PatternImportRefineTheme.applyControlBackground(view, background);
    }

    private int nudgeButtonSize() {
        return getResources().getDimensionPixelSize(R.dimen.pattern_import_nudge_button_size);
    }

    private void gridChange(int nextCols, int nextRows) {
        if (callbacks != null) {
            callbacks.onGridChange(nextCols, nextRows);
        }
    }

    private void nudgeOffset(float dx, float dy) {
        if (callbacks != null) {
            callbacks.onNudgeOffset(dx, dy);
        }
    }

    private void nudgeCellSize(float delta) {
        if (callbacks != null) {
            callbacks.onNudgeCellSize(delta);
        }
    }
}
