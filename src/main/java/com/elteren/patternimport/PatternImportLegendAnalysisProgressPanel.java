/*
 * Builds a full-screen dim overlay around a centered card that holds a message, a 0–100 horizontal
 * progress bar and a percent label. It starts hidden. presentOn attaches it to a root view group,
 * moving it from any earlier parent, then shows it at 5%; update clamps and writes the progress;
 * dismiss hides and detaches it. Because the overlay is clickable, it takes touches meant for
 * views beneath it while visible.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PatternImportLegendAnalysisProgressPanel extends FrameLayout {
    private final TextView messageLabel;
    private final TextView percentLabel;
    private final ProgressBar progressBar;

    PatternImportLegendAnalysisProgressPanel(Context context) {
        super(context);
        // Being clickable and focusable, the backdrop consumes taps instead of letting them reach
        // the screen below.
        setClickable(true);
        setFocusable(true);
        // The scrim is black at alpha 0x47, which is 71 of 255, or about 28% opacity.
        setBackgroundColor(Color.argb(0x47, 0, 0, 0));
        setVisibility(GONE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(
                PatternImportRefineTheme.dp(context, 16),
                PatternImportRefineTheme.dp(context, 16),
                PatternImportRefineTheme.dp(context, 16),
                PatternImportRefineTheme.dp(context, 14)
        );
        panel.setBackground(PatternImportRefineTheme.roundedModalPanel(
                context,
                PatternImportRefineTheme.cardBackground(context)
        ));
        panel.setElevation(PatternImportRefineTheme.modalPanelElevation(context));

        messageLabel = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(messageLabel);
        messageLabel.setGravity(android.view.Gravity.CENTER);
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageLabel.setTypeface(Typeface.DEFAULT_BOLD);
        messageLabel.setTextColor(PatternImportRefineTheme.primary(context));
        // This placeholder stays until update receives a non-empty label.
        messageLabel.setText("…");

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, progressBar);
        // A maximum of 100 matches update, which scales the clamped fraction by 100 and rounds.
        progressBar.setMax(100);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                PatternImportRefineTheme.dp(context, 4)
        );
        barParams.topMargin = PatternImportRefineTheme.dp(context, 12);

        percentLabel = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(percentLabel);
        percentLabel.setGravity(android.view.Gravity.CENTER);
        percentLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        percentLabel.setTypeface(Typeface.DEFAULT_BOLD);
        percentLabel.setTextColor(PatternImportRefineTheme.textSecondary(context));
        LinearLayout.LayoutParams pctParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pctParams.topMargin = PatternImportRefineTheme.dp(context, 8);

        panel.addView(messageLabel);
        panel.addView(progressBar, barParams);
        panel.addView(percentLabel, pctParams);

        int maxW = context.getResources().getDimensionPixelSize(R.dimen.pattern_import_progress_panel_max_width);
        int hMargin = context.getResources().getDimensionPixelSize(R.dimen.pattern_import_progress_panel_margin_h);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        panelLp.gravity = android.view.Gravity.CENTER;
        panelLp.setMargins(hMargin, 0, hMargin, 0);
        // The card is capped at the max-width dimension, but never wider than the screen less both
        // margins; for example, a 1080 px screen with 24 px margins and a 960 px cap gives
        // min(960, 1032) = 960.
        panelLp.width = Math.min(maxW, context.getResources().getDisplayMetrics().widthPixels - hMargin * 2);
        addView(panel, panelLp);
    }

    void presentOn(ViewGroup root) {
        // When the panel is already on root, it is not re-added, because adding a view that still
        // has a parent throws; only visibility and progress are reset.
        if (getParent() != root) {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            root.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        setVisibility(VISIBLE);
        // Showing starts at 5%, and since a null label is ignored, the message from any earlier
        // run stays until the next labelled update.
        update(0.05f, null);
    }

    void update(float fraction, String label) {
        // The fraction is clamped to [0, 1] before scaling; for example, 1.3 shows 100%, and 0.456
        // rounds to 46%.
        float f = Math.max(0f, Math.min(1f, fraction));
        progressBar.setProgress(Math.round(f * 100f));
        percentLabel.setText(Math.round(f * 100f) + "%");
        // A null or empty label leaves the current message in place.
        if (label != null && !label.isEmpty()) {
            messageLabel.setText(label);
        }
    }

    void dismiss() {
        // When the panel is not attached, only its visibility changes, because detaching needs a
        // ViewGroup parent.
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
