/*
 * Builds a collapsible help card for legend cropping. When expanded it stacks a tips text card, an
 * example-image card and a collapse button; when collapsed it shows a single bar button. The
 * collapsed flag is read from shared preferences at construction and written back on each toggle.
 * Each toggle rebuilds the stack and then runs the optional layout-change callback. The example
 * bitmap is fetched over HTTP on a background thread, kept in a static field shared by every
 * instance and posted to the main thread; a failed fetch swaps the image for an error label.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Tips card with an example image for legend cropping (expandable/collapsible).
 */
final class PatternImportLegendCropHintPanel extends LinearLayout {
    private static final String TAG = "PatternImportLegendCrop";
    /**
     * Preference key whose value is stored as the string "1" (collapsed) or "0" (expanded).
     */
    private static final String COLLAPSED_KEY = "legend_crop_hints_collapsed";
    private static final String EXAMPLE_URL =
            "https://assets.example/assets/show-case2.png";

    /**
     * Shared by all panels in the process; once set, later panels show the image at once with no
     * network call.
     */
    private static Bitmap cachedExample;

    private final Map<String, String> strings;
    private final SharedPreferences prefs;
    private final LinearLayout stack;
    /**
     * Created once and moved into each new example card on rebuild, so it keeps its bitmap across
     * toggles.
     */
    private final ImageView exampleImageView;
    /**
     * Optional; stays null unless setOnLayoutChange is called, and toggle checks for null.
     */
    private Runnable onLayoutChange;
    private boolean collapsed;

    PatternImportLegendCropHintPanel(Context context, Map<String, String> strings) {
        super(context);
        this.strings = strings;
        this.prefs = context.getSharedPreferences("pattern_import", Context.MODE_PRIVATE);
        // Any stored value other than "1", including a missing key (default "0"), starts the panel
        // expanded.
        this.collapsed = "1".equals(prefs.getString(COLLAPSED_KEY, "0"));
        setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(this);
        stack = new LinearLayout(context);
        stack.setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(stack);
        exampleImageView = new ImageView(context);
        exampleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        exampleImageView.setBackgroundColor(PatternImportRefineTheme.controlOnCard(getContext()));
        addView(stack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs before loadExampleImage, so when expanded the image view already sits in its card;
        // showExampleError later attaches its label to that parent card.
        rebuild();
        loadExampleImage();
    }

    /**
     * The callback runs after the views are rebuilt, so the host sees the new layout when it
     * reacts.
     */
    void setOnLayoutChange(Runnable callback) {
        this.onLayoutChange = callback;
    }

    private void rebuild() {
        // A View may have only one parent; adding the reused image view to a new card while the
        // old card still holds it would throw IllegalStateException.
        detachFromParent(exampleImageView);
        stack.removeAllViews();
        // The collapsed state shows only the bar; the image view stays detached until the panel is
        // expanded again.
        if (collapsed) {
            stack.addView(makeCollapsedBar());
            return;
        }
        stack.addView(makeTipsCard());
        stack.addView(makeExampleCard());
        stack.addView(makeCollapseButton());
    }

    /**
     * Does nothing when the view has no parent.
     */
    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void toggle() {
        collapsed = !collapsed;
        // apply() writes the preference in the background, so the flip is remembered the next time
        // a panel is built.
        prefs.edit().putString(COLLAPSED_KEY, collapsed ? "1" : "0").apply();
        rebuild();
        if (onLayoutChange != null) {
            onLayoutChange.run();
        }
    }

    private View makeCollapsedBar() {
        Button toggle = new Button(getContext());
        PatternImportRefineUIComponents.prepareCompactButton(toggle);
        toggle.setAllCaps(false);
        // Each label is looked up in the strings map, and the built-in text is used when the key
        // is absent.
        toggle.setText("✦  " + strings.getOrDefault("legendCropHintsCollapsed", "不会框选？点我看教程") + "   ⌄");
        toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        toggle.setTypeface(Typeface.DEFAULT_BOLD);
        toggle.setTextColor(PatternImportRefineTheme.primary(getContext()));
        toggle.setGravity(Gravity.CENTER);
        GradientDrawable bg = cardBg(PatternImportRefineTheme.primarySoftBg(getContext()), 12);
        // Replaces the 1dp theme border that cardBg set with a primary-colour stroke at 35% alpha,
        // so the bar stands out more than the tips card (25%).
        bg.setStroke(dp(1), PatternImportRefineTheme.primaryAlpha(getContext(), 0.35f));
        PatternImportRefineTheme.applyControlBackground(toggle, bg);
        toggle.setPadding(dp(16), dp(12), dp(16), dp(12));
        toggle.setOnClickListener(v -> toggle());
        return toggle;
    }

    private View makeTipsCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        GradientDrawable bg = cardBg(PatternImportRefineTheme.primarySoftBg(getContext()), 12);
        bg.setStroke(dp(1), PatternImportRefineTheme.primaryAlpha(getContext(), 0.25f));
        PatternImportRefineTheme.applyControlBackground(card, bg);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView tips = new TextView(getContext());
        PatternImportRefineUIComponents.clearTextViewBackground(tips);
        tips.setText(buildTipsText());
        tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tips.setTextColor(PatternImportRefineTheme.primary(getContext()));
        card.addView(tips);
        return card;
    }

    /**
     * Joins the parts as "title:\n1. tip\n2. tip\nnote"; every part falls back to its built-in
     * text on its own.
     */
    private String buildTipsText() {
        String title = strings.getOrDefault("legendCropTipsTitle", "操作提示") + "：\n";
        String tip1 = "1. " + strings.getOrDefault("legendCropTip1",
                "请务必完整框选包含图例颜色、色号和数量的局部区域。") + "\n";
        String tip2 = "2. " + strings.getOrDefault("legendCropTip2",
                "千万不要框选整个图像！仅需框选侧边或底部的列表区域。") + "\n";
        String note = strings.getOrDefault("legendCropTipNote",
                "（如下方示例所示）");
        return title + tip1 + tip2 + note;
    }

    private View makeExampleCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Leaves 10dp between the tips card and this card, which sit one above the other in the
        // vertical stack.
        p.topMargin = dp(10);
        card.setLayoutParams(p);
        PatternImportRefineTheme.applyControlBackground(card, cardBg(PatternImportRefineTheme.cardBackground(getContext()), 12));
        card.setPadding(dp(12), dp(8), dp(12), dp(8));

        TextView exampleTitle = new TextView(getContext());
        PatternImportRefineUIComponents.clearTextViewBackground(exampleTitle);
        exampleTitle.setText("✦  " + strings.getOrDefault("legendCropExampleTitle", "正确框选示例"));
        exampleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        exampleTitle.setTypeface(Typeface.DEFAULT_BOLD);
        exampleTitle.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
        card.addView(exampleTitle);

        // Fixed 120dp height with full width; CENTER_CROP fills this box and trims whatever
        // overflows.
        LayoutParams imgParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(120));
        imgParams.topMargin = dp(6);
        card.addView(exampleImageView, imgParams);
        return card;
    }

    /**
     * The outer layout supplies the padded, rounded page-coloured background; the button itself is
     * made transparent so only the wrapper shows.
     */
    private View makeCollapseButton() {
        LinearLayout collapseWrap = new LinearLayout(getContext());
        collapseWrap.setOrientation(VERTICAL);
        PatternImportRefineTheme.applyControlBackground(collapseWrap, cardBg(PatternImportRefineTheme.controlOnPage(getContext()), 12));
        collapseWrap.setPadding(dp(8), dp(8), dp(8), dp(8));
        Button collapse = new Button(getContext());
        PatternImportRefineUIComponents.prepareCompactButton(collapse);
        collapse.setAllCaps(false);
        collapse.setText("⌃  " + strings.getOrDefault("legendCropHintsCollapse", "收起提示"));
        collapse.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        collapse.setTypeface(Typeface.DEFAULT_BOLD);
        collapse.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
        collapse.setBackgroundColor(Color.TRANSPARENT);
        collapse.setGravity(Gravity.CENTER);
        collapse.setOnClickListener(v -> toggle());
        collapseWrap.addView(collapse, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return collapseWrap;
    }

    private void loadExampleImage() {
        // Cache hit: the bitmap is set at once on the calling thread, and no thread is started.
        if (cachedExample != null) {
            exampleImageView.setImageBitmap(cachedExample);
            return;
        }
        // Each panel built before the first fetch has finished starts its own thread and download;
        // the last one to finish sets the cache.
        new Thread(() -> {
            try {
                Bitmap bmp = fetchExampleBitmap();
                cachedExample = bmp;
                // ImageView calls must run on the main thread, so the result is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (bmp != null) exampleImageView.setImageBitmap(bmp);
                });
            } catch (Exception e) {
                Log.e(TAG, "example image load failed", e);
                // Any failure, including a non-2xx status or an undecodable body thrown by
                // fetchExampleBitmap, ends here and shows the error label.
                new Handler(Looper.getMainLooper()).post(this::showExampleError);
            }
        }).start();
    }

    private static Bitmap fetchExampleBitmap() throws Exception {
        // The host comes from a system property, with a built-in default base; only the path part
        // of EXAMPLE_URL is appended to it.
        URL url = new URL(System.getProperty("privalix.assetsBase", "https://assets.example") + new URL(EXAMPLE_URL).getPath());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Timeouts are in milliseconds: 15 s to connect and 30 s to read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any status outside 200–299 throws, and loadExampleImage turns that into the error
            // label.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            Bitmap bmp;
            try (InputStream in = conn.getInputStream()) {
                bmp = BitmapFactory.decodeStream(in);
            }
            // decodeStream returns null for data it cannot decode, and that is turned into an
            // exception here.
            if (bmp == null) {
                throw new IllegalStateException("example image decode failed");
            }
            return bmp;
        } finally {
            // Runs on every path, including the throws above, so the connection is always
            // released.
            conn.disconnect();
        }
    }

    /**
     * Clears the image and switches to CENTER scaling. It then adds a label below the image in its
     * parent card; when the panel is collapsed the view has no parent, so no label is added.
     */
    private void showExampleError() {
        exampleImageView.setImageDrawable(null);
        exampleImageView.setScaleType(ImageView.ScaleType.CENTER);
        TextView errorLabel = new TextView(getContext());
        PatternImportRefineUIComponents.clearTextViewBackground(errorLabel);
        errorLabel.setText("示例加载失败");
        errorLabel.setGravity(Gravity.CENTER);
        errorLabel.setTextColor(PatternImportRefineTheme.textSecondary(getContext()));
        errorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        if (exampleImageView.getParent() instanceof LinearLayout) {
            ((LinearLayout) exampleImageView.getParent()).addView(errorLabel);
        }
    }

    /**
     * The radius is given in dp. Each card gets a 1dp border in the theme border colour, and
     * callers may replace that stroke afterwards.
     */
    private GradientDrawable cardBg(int fill, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setColor(fill);
        drawable.setStroke(dp(1), PatternImportRefineTheme.border(getContext()));
        return drawable;
    }

    private int dp(float value) {
        return PatternImportRefineTheme.dp(getContext(), value);
    }
}
