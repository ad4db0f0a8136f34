/*
 * A padded, rounded card row showing a fixed bold red hint message beside a dismiss button. The
 * message takes all width the button leaves. The dismiss button only runs the callback set by
 * setOnDismiss, so hiding or removing the banner is up to the owner.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PatternImportRefineHintBannerView extends LinearLayout {
    private Runnable onDismiss;

    PatternImportRefineHintBannerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(
                PatternImportRefineTheme.dp(context, 12f),
                PatternImportRefineTheme.dp(context, 8f),
                PatternImportRefineTheme.dp(context, 12f),
                PatternImportRefineTheme.dp(context, 8f));
        setBackground(PatternImportRefineTheme.roundedCard(
                context,
                PatternImportRefineTheme.cardBackground(context)));

        TextView message = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(message);
        message.setText("【点击】或【长按后滑动】下方色块多选需要重新分配的格子");
        message.setTextColor(PatternImportRefineTheme.hintRed(context));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        message.setTypeface(Typeface.DEFAULT_BOLD);
        message.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // The callback reads the field when clicked, so setOnDismiss may be called after
        // construction. A click with no callback set does nothing.
        Button dismiss = PatternImportRefineUIComponents.makeRefineHintDismissButton(
                context,
                clicked -> {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                });
        dismiss.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) dismiss.getLayoutParams()).setMarginStart(
                PatternImportRefineTheme.dp(context, 8f));

        addView(message);
        addView(dismiss);
    }

    void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }
}
