/*
 * Builds one horizontal legend row: a rounded colour swatch, a bold name over a small hint, a
 * minus/number/plus stepper and a delete button. bind fills the row from a legend entry and a
 * hint, while setSuggestedCount refreshes only the number. Taps never change the count here: they
 * go out through the Callback for the steppers, the name column, a count commit on focus loss and
 * a delete after a confirm dialog, and new counts come back in through setSuggestedCount.
 * setStrings supplies localized labels by key, and each key used has a built-in default.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

final class PatternImportLegendEntryCell extends LinearLayout {

    private final View swatch;
    private final TextView codeView;
    private final TextView hintView;
    /**
     * The builder methods called from the constructor assign countField and deleteBtn, which is
     * why these two are not final.
     */
    private EditText countField;
    private Button deleteBtn;
    private Callback callback;
    private Runnable onCountFieldFocused;
    /**
     * Starts empty, so every lookup falls back to its default text until setStrings is called.
     */
    private Map<String, String> strings = Collections.emptyMap();

    PatternImportLegendEntryCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(dp(12), dp(8), dp(12), dp(8));

        swatch = new View(context);
        {
            // The swatch background must stay a GradientDrawable, because bind casts it back to
            // set the entry colour.
            GradientDrawable sw = new GradientDrawable();
            sw.setCornerRadius(dp(10));
            sw.setStroke(dp(1), Color.argb(20, 0, 0, 0));
            swatch.setBackground(sw);
        }
        LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        swatchLp.rightMargin = dp(10);
        addView(swatch, swatchLp);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(textColumn);

        codeView = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(codeView);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        codeView.setTypeface(Typeface.DEFAULT_BOLD);
        codeView.setTextColor(PatternImportRefineTheme.textPrimary(context));

        hintView = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(hintView);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        hintView.setTypeface(Typeface.DEFAULT_BOLD);
        hintView.setTextColor(PatternImportRefineTheme.primary(context));

        textColumn.addView(codeView);
        textColumn.addView(hintView);
        // Tapping the name/hint column asks the callback to replace this colour; with no callback
        // set, nothing happens.
        textColumn.setOnClickListener(v -> {
            if (callback != null) {
                callback.onReplace();
            }
        });
        addView(textColumn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View spacer = new View(context);
        spacer.setBackgroundColor(Color.TRANSPARENT);
        // This zero-size view has weight 1, so it takes the spare width and pushes the stepper and
        // delete button to the right end.
        addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(actions);
        actions.addView(buildStepper(context), new LinearLayout.LayoutParams(
                dp(PatternImportRefineTheme.legendCountStepperWidthDp()),
                dp(34)));
        // strings is still empty when the button is built, so its first label is the default;
        // setStrings relabels it later.
        deleteBtn = buildDeleteButton(context);
        deleteBtn.setOnClickListener(v -> confirmDelete(context));
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(34));
        deleteLp.leftMargin = dp(6);
        actions.addView(deleteBtn, deleteLp);
        addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void setCallback(Callback value) {
        callback = value;
    }

    void setOnCountFieldFocused(Runnable value) {
        onCountFieldFocused = value;
    }

    void setStrings(Map<String, String> value) {
        // A null map is treated as empty, so each lookup falls back to its default.
        strings = value != null ? value : Collections.emptyMap();
        if (deleteBtn != null) {
            deleteBtn.setText(strings.getOrDefault("legendConfirmDeleteOk", "删除"));
        }
    }

    /**
     * Precondition: the swatch background is the GradientDrawable set in the constructor. An
     * unparsable hex shows a light grey swatch through parseColor. Theme colours are reapplied on
     * every bind, so a reused cell picks up the current theme.
     */
    void bind(PatternImportCustomLegendEntry entry, String hint) {
        ((GradientDrawable) swatch.getBackground()).setColor(parseColor(entry.hex));
        codeView.setText(entry.name);
        hintView.setText(hint);
        setSuggestedCount(entry.suggestedCount);
        applyThemeColors();
    }

    void setSuggestedCount(int count) {
        // Incoming counts are ignored while the field has focus, so typed digits are not
        // overwritten; the typed value is reported when focus leaves. Text is replaced only when
        // it differs: a count of 12 over the text "12" does nothing.
        if (countField != null && !countField.hasFocus()) {
            String newText = String.valueOf(count);
            if (!countField.getText().toString().equals(newText)) {
                countField.setText(newText);
            }
        }
    }

    private void applyThemeColors() {
        // Reads colours from PatternImportRefineTheme on every call instead of caching them, so
        // calling it again after a theme change updates the text.
        Context c = getContext();
        codeView.setTextColor(PatternImportRefineTheme.textPrimary(c));
        hintView.setTextColor(PatternImportRefineTheme.primary(c));
        if (countField != null) {
            countField.setTextColor(ColorStateList.valueOf(
                    PatternImportRefineTheme.textPrimary(c)));
        }
    }

    // 数量步进器：减号、输入框、加号
    private LinearLayout buildStepper(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        PatternImportRefineTheme.applyControlBackground(row,
                PatternImportRefineTheme.roundedCard(context, PatternImportRefineTheme.controlOnCard(context)));
        row.setPadding(dp(2), dp(2), dp(2), dp(2));

        Button minus = stepBtn(context, "−");
        minus.setOnClickListener(v -> {
            if (callback != null) callback.onDecrement();
        });

        // The steppers only notify the callback. This field is the only place a count is typed,
        // and its value is committed on focus loss, not on each keystroke.
        countField = new EditText(context, null, 0);
        PatternImportRefineUIComponents.prepareNumericEditText(context, countField);
        countField.setInputType(InputType.TYPE_CLASS_NUMBER);
        countField.setGravity(Gravity.CENTER);
        countField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        countField.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        countField.setPadding(0, 0, 0, 0);
        countField.setMinHeight(0);
        countField.setMinimumHeight(0);
        countField.setFocusable(true);
        countField.setFocusableInTouchMode(true);
        countField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // On finger lift the touch is reported as a click, focus is requested and the soft
        // keyboard is shown. Returning false lets the EditText still handle the touch itself.
        countField.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
                focusCountFieldForEdit();
            }
            return false;
        });
        countField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // selectAll is posted so it runs after the current focus event, and a newly typed
                // number then replaces the old one.
                countField.post(countField::selectAll);
                if (onCountFieldFocused != null) {
                    onCountFieldFocused.run();
                }
            } else if (callback != null && isAttachedToWindow()) {
                callback.onCountChanged(parseCount(countField.getText().toString()));
            }
        });

        Button plus = stepBtn(context, "+");
        plus.setOnClickListener(v -> {
            if (callback != null) callback.onIncrement();
        });

        row.addView(minus, new LinearLayout.LayoutParams(dp(32),
                ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(countField, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        row.addView(plus, new LinearLayout.LayoutParams(dp(32),
                ViewGroup.LayoutParams.MATCH_PARENT));
        return row;
    }

    private Button stepBtn(Context context, String label) {
        Button b = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(PatternImportRefineTheme.textSecondary(context));
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    // 删除按钮
    private Button buildDeleteButton(Context context) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(strings.getOrDefault("legendConfirmDeleteOk", "删除"));
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(ContextCompat.getColor(context, R.color.pattern_import_destructive));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(6), 0, dp(2), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    // 二次确认
    private void confirmDelete(Context context) {
        // The confirm dialog needs an Activity. With any other context, or with no callback set, a
        // delete tap does nothing.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null || callback == null) {
            return;
        }
        String colorName = codeView.getText().toString();
        // The "{{name}}" placeholder in the title template is replaced by the name currently shown
        // in codeView.
        String title = strings.getOrDefault("legendConfirmDeleteTitle", "删除{{name}}颜色？")
                .replace("{{name}}", colorName);
        // callback::onDelete captures the callback set when the dialog opens, so a later
        // setCallback does not change which callback the confirmation calls.
        PatternImportErrorDialog.presentConfirm(
                activity,
                title,
                strings.getOrDefault(
                        "legendConfirmDeleteMessage",
                        "删除后仍可通过「新增颜色」重新添加"),
                strings.getOrDefault("legendConfirmDeleteOk", "删除"),
                strings.getOrDefault("legendConfirmDeleteCancel", "取消"),
                true,
                callback::onDelete);
    }

    private void focusCountFieldForEdit() {
        // Focus is requested before the keyboard is asked for; gaining focus runs the focus
        // listener, which selects all and notifies onCountFieldFocused. SHOW_IMPLICIT asks for the
        // keyboard without forcing it.
        countField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(countField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // 工具方法
    private static int parseCount(String text) {
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Accepts hex with or without a leading '#', so "FF8800" becomes "#FF8800". Anything
     * Color.parseColor rejects falls back to light grey, rgb(226, 232, 240).
     */
    private static int parseColor(String hex) {
        try {
            String colorText = hex.startsWith("#") ? hex : "#" + hex;
            return Color.parseColor(colorText);
        } catch (IllegalArgumentException e) {
            return Color.rgb(226, 232, 240);
        }
    }

    /**
     * Converts density-independent units to pixels through the theme helper, using this view's
     * context.
     */
    private int dp(int value) {
        return PatternImportRefineTheme.dp(getContext(), value);
    }

    /**
     * The steppers fire onIncrement and onDecrement, the count field fires onCountChanged on focus
     * loss, the name column fires onReplace, and a confirmed delete fires onDelete.
     */
    interface Callback {
        void onIncrement();

        void onDecrement();

        void onCountChanged(int count);

        void onReplace();

        void onDelete();
    }
}
