/*
 * Builds the refine page's bottom bar: a back button at the start and a group holding the postpone
 * and complete buttons that takes the remaining width. rebuild discards and recreates every child.
 * It runs on bind and on each real change of the wide flag, and the bar stays empty until a
 * listener is bound. Button handlers call whichever listener is bound at the moment of the click.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** 微调页底部操作栏：「← 回到上一步」居左，「稍后微调 + 完成微调」靠右；宽屏时两按钮定宽。 */
final class PatternImportRefineFooterBar extends LinearLayout {

    interface Listener {
        void onBack();
        void onPostpone();
        void onComplete();
    }

    private boolean wideLayout;
    private Listener boundListener;

    PatternImportRefineFooterBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padH = PatternImportRefineTheme.dp(context, 12);
        int padV = PatternImportRefineTheme.dp(context, 10);
        // The bottom padding passed is 0, so padV applies only to the top edge.
        PatternImportWindowInsets.applyNavigationBarPadding(this, padH, padV, padH, 0);
        setBackgroundColor(PatternImportRefineTheme.surfaceGlass(context));
    }

    void setWideLayout(boolean wide) {
        // An unchanged value skips the rebuild, so repeated calls do not recreate the buttons.
        if (wideLayout == wide) return;
        wideLayout = wide;
        rebuild();
    }

    void bind(Listener listener) {
        this.boundListener = listener;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        // Without a listener no buttons are added, since their click handlers call it.
        if (boundListener == null) return;
        Context ctx = getContext();

        // Wide layout uses 15 sp text, 18 dp padding and 152 dp per action button. Narrow layout
        // uses 13 sp, 14 dp and width 0, which switches to equal weights below.
        int actionTextSp = wideLayout ? 15 : 13;
        int actionPadH = PatternImportRefineTheme.dp(ctx, wideLayout ? 18 : 14);
        int secondarySide = PatternImportRefineTheme.dp(ctx, wideLayout ? 14 : 12);
        int actionGroupW = PatternImportRefineTheme.dp(ctx, wideLayout ? 152 : 0);

        Button backButton = footerButton(ctx, "← 回到上一步",
                PatternImportRefineTheme.cardBackground(ctx),
                PatternImportRefineTheme.textPrimary(ctx),
                actionTextSp, secondarySide,
                v -> boundListener.onBack());

        Button deferButton = footerButton(ctx, "◷ 稍后微调",
                PatternImportRefineTheme.primarySoftBg(ctx),
                PatternImportRefineTheme.primary(ctx),
                actionTextSp, actionPadH, v -> boundListener.onPostpone());

        Button completeButton = footerButton(ctx, "✓ 完成微调",
                PatternImportRefineTheme.primary(ctx),
                Color.WHITE,
                actionTextSp, actionPadH, v -> boundListener.onComplete());

        addView(backButton, wrapLp(0, 0));

        LinearLayout actionGroup = new LinearLayout(ctx);
        actionGroup.setOrientation(HORIZONTAL);
        actionGroup.setGravity(Gravity.END);
        actionGroup.setBaselineAligned(false);
        PatternImportRefineUIComponents.clearContainerBackground(actionGroup);

        int actionGap = PatternImportRefineTheme.dp(ctx, 10);
        // A positive width fixes each action button at that size. Otherwise both buttons split the
        // group's width evenly through weight 1.
        LinearLayout.LayoutParams deferLp = (actionGroupW > 0)
                ? new LinearLayout.LayoutParams(actionGroupW, LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams completeLp = (actionGroupW > 0)
                ? new LinearLayout.LayoutParams(actionGroupW, LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        completeLp.setMarginStart(actionGap);
        actionGroup.addView(deferButton, deferLp);
        actionGroup.addView(completeButton, completeLp);

        // Zero width with weight 1 gives the group all the space left after the back button,
        // separated by an 8 dp margin. END gravity pushes fixed-width buttons to the far side.
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1);
        groupLp.setMarginStart(PatternImportRefineTheme.dp(ctx, 8));
        addView(actionGroup, groupLp);
    }

    private Button footerButton(Context ctx, String text, int bg, int fg, int textSp, int padH,
                                View.OnClickListener click) {
        Button button = PatternImportRefineUIComponents.makeFooterButton(ctx, text, bg, fg, click);
        PatternImportRefineUIComponents.applyFooterButtonTextSizing(button, textSp);
        // Vertical padding is set to zero and horizontal padding is set per button, so the back
        // button uses secondarySide while the action buttons use actionPadH.
        button.setPadding(padH, 0, padH, 0);
        return button;
    }

    private LinearLayout.LayoutParams wrapLp(int startMargin, int endMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(startMargin);
        lp.setMarginEnd(endMargin);
        return lp;
    }
}
