/*
 * Builds the notice strip shown beneath the recognition feed ad: a 1 dp divider, two centred 12 sp
 * messages and a bold swap button that runs the caller's click listener. Layout is fixed in build,
 * while all colours go through applyTheme, so a theme change can recolour the same views without
 * rebuilding them.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PatternImportRecognitionAdNotice {
    static final String AD_FREE_MESSAGE =
            "不想看广告？前往「我的 → 积分中心 → 月卡中心」，用积分购买免广告月卡即可。";
    static final String COUPON_MESSAGE =
            "部分广告含优惠券福利，感兴趣可点「换一个」查看更多～";
    static final String SWAP_TITLE = "换一个";

    private PatternImportRecognitionAdNotice() {
    }

    /**
     * Children are added in a fixed order: divider, ad-free text, coupon text, swap button.
     * PatternImportRecognitionAdSlot reads them back by index 0 to 3 with casts, so reordering or
     * inserting views breaks it.
     */
    static LinearLayout build(Context context, View.OnClickListener onSwapClick) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        View separator = new View(context);

        TextView adFree = new TextView(context);
        adFree.setText(AD_FREE_MESSAGE);
        adFree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        adFree.setGravity(Gravity.CENTER);
        adFree.setLineSpacing(PatternImportRefineTheme.dp(context, 2f), 1f);

        TextView coupon = new TextView(context);
        coupon.setText(COUPON_MESSAGE);
        coupon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        coupon.setGravity(Gravity.CENTER);
        coupon.setLineSpacing(PatternImportRefineTheme.dp(context, 2f), 1f);

        Button swap = new Button(context);
        swap.setText(SWAP_TITLE);
        swap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        swap.setTypeface(Typeface.DEFAULT_BOLD);
        PatternImportRefineUIComponents.prepareCompactButton(swap);
        swap.setOnClickListener(onSwapClick);

        // One 12 dp value sets the side padding of both texts, the top padding of the first text
        // and the button's bottom margin.
        int pad = PatternImportRefineTheme.dp(context, 12f);
        adFree.setPadding(pad, pad, pad, PatternImportRefineTheme.dp(context, 6f));
        coupon.setPadding(pad, 0, pad, PatternImportRefineTheme.dp(context, 8f));
        LinearLayout.LayoutParams swapLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        swapLp.gravity = Gravity.CENTER_HORIZONTAL;
        swapLp.bottomMargin = pad;

        // A plain View has no content size, so the divider gets an explicit 1 dp height across the
        // full width.
        panel.addView(separator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                PatternImportRefineTheme.dp(context, 1f)));
        panel.addView(adFree);
        panel.addView(coupon);
        panel.addView(swap, swapLp);
        applyTheme(context, panel, separator, adFree, coupon, swap);
        return panel;
    }

    /**
     * Touches only colours; sizes, padding and text stay as build left them.
     */
    static void applyTheme(Context context, LinearLayout panel, View separator,
                           TextView adFree, TextView coupon, Button swap) {
        panel.setBackgroundColor(PatternImportRefineTheme.surfaceBase(context));
        separator.setBackgroundColor(PatternImportRefineTheme.border(context));
        adFree.setTextColor(PatternImportRefineTheme.textSecondary(context));
        coupon.setTextColor(PatternImportRefineTheme.primary(context));
        swap.setTextColor(PatternImportRefineTheme.primary(context));
        swap.setBackgroundColor(PatternImportRefineTheme.primarySoftBg(context));
    }
}
