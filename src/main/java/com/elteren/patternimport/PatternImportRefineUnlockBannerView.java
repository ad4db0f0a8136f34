/*
 * Builds a non-interactive horizontal banner with an amber rounded background and border, showing
 * two bold amber labels split by a thin vertical rule. The constructor builds the fixed layout
 * once. updateStrings only replaces the two texts, so the banner can be refreshed without being
 * rebuilt.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

final class PatternImportRefineUnlockBannerView extends LinearLayout {
    private final TextView leftLabel;
    private final TextView rightLabel;

    PatternImportRefineUnlockBannerView(@NonNull Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        applyAmberBackground(context);
        // Not clickable or focusable, and child states are not merged into the banner, so it never
        // shows a pressed look.
        setClickable(false);
        setFocusable(false);
        setAddStatesFromChildren(false);
        setPadding(
            PatternImportRefineTheme.dp(context, 12),
            PatternImportRefineTheme.dp(context, 8),
            PatternImportRefineTheme.dp(context, 12),
            PatternImportRefineTheme.dp(context, 8)
        );
        leftLabel = label(context);
        View separator = new View(context);
        separator.setBackgroundColor(Color.rgb(253, 211, 141));
        int separatorWidthPx = PatternImportRefineTheme.dp(context, 1);
        int separatorHeightPx = PatternImportRefineTheme.dp(context, 16);
        addView(leftLabel);
        addView(separator, new LinearLayout.LayoutParams(separatorWidthPx, separatorHeightPx));
        ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).setMargins(
            PatternImportRefineTheme.dp(context, 10),
            0,
            PatternImportRefineTheme.dp(context, 10),
            0
        );
        rightLabel = label(context);
        addView(rightLabel);
    }

    private void applyAmberBackground(@NonNull Context context) {
        GradientDrawable background = PatternImportRefineTheme.roundedRect(
            context,
            PatternImportRefineTheme.amberBackground(context),
            14f
        );
        background.setStroke(
            PatternImportRefineTheme.dp(context, 1),
            ContextCompatColor(context, R.color.pattern_import_amber_border)
        );
        setBackground(background);
    }

    @ColorInt
    private static int ContextCompatColor(@NonNull Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    void updateStrings(@NonNull String leftText, @NonNull String rightText) {
        leftLabel.setText(leftText);
        rightLabel.setText(rightText);
    }

    /**
     * Each call makes a new label: 12sp bold amber text with its background, highlight and font
     * padding cleared.
     */
    private TextView label(@NonNull Context context) {
        TextView textView = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(PatternImportRefineTheme.amberText(context));

        return textView;
    }
}
