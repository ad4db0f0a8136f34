/*
 * Shows an in-window modal as a full-screen overlay added to the activity's content view. Every
 * public entry point ends in show, which moves to the UI thread, removes any overlay already there
 * and adds a new one. The one-button form uses a single confirm button labelled "知道了". The
 * two-button form adds a neutral cancel button that only closes the overlay. The confirm callback
 * runs at most once, after the overlay has been removed.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统一错误 / 警告对话框：深色半透明遮罩 + 圆角卡片。
 */
final class PatternImportErrorDialog extends FrameLayout {

    /**
     * Cleared on the first confirm tap, so repeated taps cannot run it twice.
     */
    private Runnable onConfirm;

    /**
     * Private: instances are created only by show, which also attaches them.
     */
    private PatternImportErrorDialog(
            Activity activity,
            String title,
            String message,
            String confirmLabel,
            String cancelLabel,
            boolean destructiveConfirm,
            Runnable onConfirm) {
        super(activity);
        this.onConfirm = onConfirm;
        // A 97/255 (about 38%) black scrim over the whole content area. It takes the touches
        // outside the card, so the views underneath get none.
        setBackgroundColor(Color.argb(97, 0, 0, 0));
        setClickable(true);
        // The card is built after the scrim setup. The constructor's onConfirm assignment comes
        // first so the confirm button's handler can read it.
        build(activity, title, message, confirmLabel, cancelLabel, destructiveConfirm);
    }

    /** 单按钮「知道了」。 */
    static void present(Activity activity, String title, String message) {
        // Passes no callback, so tapping the button only closes the overlay.
        present(activity, title, message, null);
    }

    /**
     * onAck, if given, runs after the overlay is removed. A null cancel label gives the
     * single-button layout.
     */
    static void present(Activity activity, String title, String message, Runnable onAck) {
        show(
                activity,
                title,
                message,
                "知道了",
                null,
                false,
                onAck);
    }

    /** 双按钮：取消（中性）+ 确认（destructiveConfirm 时为红色）。 */
    static void presentConfirm(
            Activity activity,
            String title,
            String message,
            String confirmLabel,
            String cancelLabel,
            boolean destructiveConfirm,
            Runnable onConfirm) {
        // When cancelLabel is null, only the confirm button is shown.
        show(activity, title, message, confirmLabel, cancelLabel, destructiveConfirm, onConfirm);
    }

    private static void show(
            Activity activity,
            String title,
            String message,
            String confirmLabel,
            String cancelLabel,
            boolean destructiveConfirm,
            Runnable onConfirm) {
        // A null activity means nothing is shown and no callback ever runs.
        if (activity == null) return;
        // runOnUiThread runs the lambda at once on the UI thread and posts it from any other
        // thread, so show may be called from background work.
        activity.runOnUiThread(() -> {
            ViewGroup decor = activity.findViewById(android.R.id.content);
            // Without a content view nothing is shown.
            if (decor == null) return;
            // Keeps at most one overlay. A replaced overlay's confirm callback never runs.
            dismissExisting(decor);
            PatternImportErrorDialog dlg = new PatternImportErrorDialog(
                    activity, title, message, confirmLabel, cancelLabel, destructiveConfirm, onConfirm);
            decor.addView(dlg, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        });
    }

    private static void dismissExisting(ViewGroup decor) {
        // Iterates backwards so removing a child does not shift the indices still to be checked.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof PatternImportErrorDialog) {
                decor.removeViewAt(i);
            }
        }
    }

    /** 等同于 {@link #present}。 */
    static void show(Activity activity, String title, String message) {
        // Same single-button behaviour as present(activity, title, message).
        present(activity, title, message);
    }

    private void build(
            Activity activity,
            String title,
            String message,
            String confirmLabel,
            String cancelLabel,
            boolean destructiveConfirm) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 22);
        card.setPadding(pad, pad, pad, pad);
        PatternImportRefineTheme.applyBackground(card, PatternImportRefineTheme.roundedModalPanel(activity, PatternImportRefineTheme.cardBackground(activity)));
        card.setElevation(PatternImportRefineTheme.modalPanelElevation(activity));

        TextView titleV = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(titleV);
        titleV.setText(title);
        titleV.setGravity(Gravity.CENTER);
        titleV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleV.setTypeface(Typeface.DEFAULT_BOLD);
        titleV.setTextColor(PatternImportRefineTheme.textPrimary(activity));
        card.addView(titleV);

        TextView body = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(body);
        body.setText(message);
        body.setGravity(Gravity.CENTER);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        body.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        body.setTextColor(PatternImportRefineTheme.textSecondary(activity));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(activity, 14);
        card.addView(body, bodyLp);

        card.addView(buildButtons(activity, confirmLabel, cancelLabel, destructiveConfirm), buttonRowLp(activity));

        // Width is the smaller of the max-width dimension and the screen width minus both margins.
        // With a 1080px screen, 48px margins and a 1200px cap, that gives 984px.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.pattern_import_modal_margin_h);
        int cap = activity.getResources().getDimensionPixelSize(R.dimen.pattern_import_modal_max_width);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int width = Math.min(cap, screen - margin * 2);
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(card, lp);
    }

    private LinearLayout.LayoutParams buttonRowLp(Activity activity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(activity, 14);
        return lp;
    }

    private View buildButtons(
            Activity activity,
            String confirmLabel,
            String cancelLabel,
            boolean destructiveConfirm) {
        // With no cancel label, the confirm button is added directly at full width, without a row.
        if (cancelLabel == null) {
            return confirmButton(activity, confirmLabel, destructiveConfirm);
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        // Cancel sits first (at the start) and confirm second, each with equal weight.
        row.addView(cancelButton(activity, cancelLabel), equalWeightParams());
        row.addView(confirmButton(activity, confirmLabel, destructiveConfirm), equalWeightParams());
        return row;
    }

    private Button cancelButton(Activity activity, String label) {
        Button b = new Button(activity);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(PatternImportRefineTheme.textSecondary(activity));
        PatternImportRefineTheme.applyControlBackground(b, rounded(activity, PatternImportRefineTheme.controlOnPage(activity), 16));
        b.setMinHeight(dp(activity, 48));
        // Cancelling only removes the overlay. onConfirm is not run.
        b.setOnClickListener(v -> dismissSelf());
        return b;
    }

    private Button confirmButton(Activity activity, String label, boolean destructive) {
        Button b = new Button(activity);
        PatternImportRefineUIComponents.prepareCompactButton(b);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.WHITE);
        // Destructive actions get a red fill (0xEF4444). Otherwise the fill is 0x6366F1. The text
        // is white in both cases.
        int bg = destructive ? Color.rgb(0xEF, 0x44, 0x44) : Color.rgb(0x63, 0x66, 0xF1);
        PatternImportRefineTheme.applyControlBackground(b, rounded(activity, bg, 16));
        b.setMinHeight(dp(activity, 48));
        // The callback is read and cleared before the overlay is removed, so it runs once and runs
        // after dismissal.
        b.setOnClickListener(v -> {
            Runnable cb = onConfirm;
            onConfirm = null;
            dismissSelf();
            if (cb != null) cb.run();
        });
        return b;
    }

    /**
     * Zero width with weight 1 gives equal widths, with 6dp on each side between and around the
     * buttons.
     */
    private LinearLayout.LayoutParams equalWeightParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(dp(getContext(), 6));
        lp.setMarginEnd(dp(getContext(), 6));
        return lp;
    }

    /**
     * Does nothing once the overlay is detached, so a second dismissal is harmless.
     */
    private void dismissSelf() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private GradientDrawable rounded(Activity a, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        // Corner radius is converted from dp here, so 16 means 16dp.
        g.setCornerRadius(dp(a, radiusDp));
        g.setColor(color);
        return g;
    }

    private int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
