/*
 * Hosts a feed ad in a rounded card during recognition, with a loading skeleton, a fallback
 * placeholder and the swap notice beneath. setAdUnitId decides whether the slot can show anything;
 * show fades the card in, displays the skeleton and defers loadFeed with post. The helper's
 * callbacks then reveal either the rendered feed or the placeholder. The active flag is true only
 * between show and hide, and every callback checks it, so results arriving after hide are dropped;
 * swapping blocks repeat taps on the swap button until a callback or hide clears it.
 */
package com.elteren.patternimport;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elteren.gromore.GroMoreFeedEmbedHelper;

final class PatternImportRecognitionAdSlot extends LinearLayout {
    private static final String TAG = "PatternImportRecogAd";

    /**
     * Owns the currently loaded feed; it is destroyed before every reload and in hide.
     */
    private final GroMoreFeedEmbedHelper embedHelper = new GroMoreFeedEmbedHelper();
    private final FrameLayout contentArea;
    private final FrameLayout feedHost;
    private final LinearLayout skeleton;
    private final LinearLayout placeholder;
    private final LinearLayout noticePanel;
    private final View noticeSeparator;
    private final TextView adFreeLabel;
    private final TextView couponLabel;
    private final Button swapButton;
    private String adUnitId;
    private boolean active;
    private boolean swapping;

    PatternImportRecognitionAdSlot(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(GONE);
        float radius = PatternImportRefineTheme.dp(context, 16f);
        GradientDrawable shell = new GradientDrawable();
        shell.setCornerRadius(radius);
        shell.setColor(PatternImportRefineTheme.cardBackground(context));
        shell.setStroke(PatternImportRefineTheme.dp(context, 1f), PatternImportRefineTheme.border(context));
        PatternImportRefineTheme.applyBackground(this, shell);
        // Clips children to the rounded background outline so the feed cannot draw over the
        // corners.
        setClipToOutline(true);

        contentArea = new FrameLayout(context);
        feedHost = new FrameLayout(context);
        skeleton = buildSkeleton(context);
        placeholder = buildPlaceholder(context);
        noticePanel = PatternImportRecognitionAdNotice.build(context, v -> swapFeed());
        // These index lookups mirror the child order in PatternImportRecognitionAdNotice.build.
        noticeSeparator = noticePanel.getChildAt(0);
        adFreeLabel = (TextView) noticePanel.getChildAt(1);
        couponLabel = (TextView) noticePanel.getChildAt(2);
        swapButton = (Button) noticePanel.getChildAt(3);

        // feedHost goes in first, so the skeleton and placeholder draw above it; showSkeleton and
        // showPlaceholder hide the other two views.
        contentArea.addView(feedHost, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.TOP));
        contentArea.addView(skeleton, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        contentArea.addView(placeholder, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Height 0 with weight 1 gives the content area whatever height the notice panel leaves.
        LayoutParams contentLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        addView(contentArea, contentLp);
        LayoutParams noticeLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(noticePanel, noticeLp);
    }

    /**
     * A new drawable is built because the card colours are baked into it when it is created.
     */
    void applyThemeAppearance(Context context) {
        float radius = PatternImportRefineTheme.dp(context, 16f);
        GradientDrawable shell = new GradientDrawable();
        shell.setCornerRadius(radius);
        shell.setColor(PatternImportRefineTheme.cardBackground(context));
        shell.setStroke(PatternImportRefineTheme.dp(context, 1f), PatternImportRefineTheme.border(context));
        PatternImportRefineTheme.applyBackground(this, shell);
        PatternImportRecognitionAdNotice.applyTheme(
                context,
                noticePanel,
                noticeSeparator,
                adFreeLabel,
                couponLabel,
                swapButton);
    }

    /**
     * Only stores the id and toggles the swap button; nothing loads until show.
     */
    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        updateSwapButtonVisibility();
    }

    boolean isFeedEnabled() {
        return adUnitId != null && !adUnitId.trim().isEmpty();
    }

    void show() {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            hide();
            return;
        }
        active = true;
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).start();
        showSkeleton();
        // post runs loadFeed after the pending layout pass so getWidth is likely measured;
        // loadFeed still falls back when it is not.
        post(this::loadFeed);
    }

    void hide() {
        active = false;
        // Clearing swapping and re-enabling the button here keeps a swap cut short by hide from
        // leaving the button disabled on the next show.
        swapping = false;
        swapButton.setEnabled(true);
        embedHelper.destroy();
        feedHost.removeAllViews();
        skeleton.setVisibility(GONE);
        placeholder.setVisibility(GONE);
        setVisibility(GONE);
        // Restores full opacity in case the fade-in from show was still running.
        setAlpha(1f);
    }

    private void swapFeed() {
        if (!active || swapping || adUnitId == null || adUnitId.trim().isEmpty()) {
            return;
        }
        // The button stays disabled until onRendered or onFailed calls finishSwapRequest, or hide
        // resets it.
        swapping = true;
        swapButton.setEnabled(false);
        Log.i(TAG, "step=recognition-feed-ad swap adUnitId=" + adUnitId);
        embedHelper.destroy();
        feedHost.removeAllViews();
        showSkeleton();
        // Unlike in show, the reload is not posted; the width fallback in loadFeed still covers an
        // unmeasured slot.
        loadFeed();
    }

    private void finishSwapRequest() {
        swapping = false;
        swapButton.setEnabled(true);
    }

    private void updateSwapButtonVisibility() {
        swapButton.setVisibility(isFeedEnabled() ? VISIBLE : GONE);
    }

    private void loadFeed() {
        if (!active) {
            return;
        }
        // Converts the pixel width to dp, so 1080 px at density 3 gives 360 dp. Before layout the
        // width is 0, and 360 dp is used instead.
        float widthDp = getWidth() / getResources().getDisplayMetrics().density;
        if (widthDp <= 0f) {
            widthDp = 360f;
        }
        embedHelper.loadInto(getContext(), feedHost, adUnitId, widthDp, 0f,
                new GroMoreFeedEmbedHelper.Callback() {
                    @Override
                    public void onRendered() {
                        // Late results after hide are ignored so they cannot reveal a hidden slot.
                        if (!active) {
                            return;
                        }
                        finishSwapRequest();
                        skeleton.setVisibility(GONE);
                        placeholder.setVisibility(GONE);
                        feedHost.setVisibility(VISIBLE);
                        fadeIn(feedHost);
                    }

                    @Override
                    public void onFailed(int code, String reason) {
                        if (!active) {
                            return;
                        }
                        // A failed fill still ends the swap, so the button becomes tappable again.
                        finishSwapRequest();
                        Log.w(TAG, "step=recognition-feed-ad noFill"
                                + " adUnitId=" + adUnitId
                                + " code=" + code
                                + " reason=" + reason);
                        // No error is shown; the placeholder replaces the ad with a neutral
                        // recognition-in-progress message.
                        showPlaceholder("识别进行中");
                    }
                });
    }

    private void showSkeleton() {
        feedHost.setVisibility(GONE);
        placeholder.setVisibility(GONE);
        skeleton.setVisibility(VISIBLE);
    }

    private void showPlaceholder(String message) {
        feedHost.setVisibility(GONE);
        skeleton.setVisibility(GONE);
        placeholder.setVisibility(VISIBLE);
        ((TextView) placeholder.getChildAt(1)).setText(message);
        fadeIn(placeholder);
    }

    private void fadeIn(View view) {
        view.setVisibility(VISIBLE);
        // Alpha is zeroed before the animation starts so the view does not flash at full opacity
        // for a frame.
        view.setAlpha(0f);
        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(280).start();
    }

    private LinearLayout buildSkeleton(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(context);
        TextView label = new TextView(context);
        label.setText("加载中…");
        label.setTextColor(PatternImportRefineTheme.textSecondary(context));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        label.setGravity(Gravity.CENTER);
        layout.addView(spinner);
        layout.addView(label);
        return layout;
    }

    private LinearLayout buildPlaceholder(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView icon = new TextView(context);
        icon.setText("◎");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        icon.setTextColor(PatternImportRefineTheme.primary(context));
        icon.setGravity(Gravity.CENTER);
        TextView message = new TextView(context);
        message.setTextColor(PatternImportRefineTheme.textSecondary(context));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        message.setGravity(Gravity.CENTER);
        layout.addView(icon);
        layout.addView(message);
        return layout;
    }
}
