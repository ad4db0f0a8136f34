/*
 * Builds the crop-stage panel as a vertical stack: a size card with select-all and reset tools, a
 * tinted hint card with an example image, a performance slider, a progress block that starts
 * hidden, and a back/confirm footer. The constructor creates the shared widgets first, then
 * buildStack places them, then starts loading the example image. The host pushes state in through
 * update, setRecognizingCompact and updateRecognitionProgress, and reads or drives the slider
 * through getSlider. Button presses reach the host through the Callbacks set by setCallbacks, and
 * presses before that call are dropped. The example bitmap is downloaded on a background thread
 * and kept in a static field, so later panels reuse it.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 裁剪阶段：解释裁剪目标、拖动调整区域、示例说明。
 */
final class PatternImportGridFittingCropPanel extends LinearLayout {
    /**
     * Each method is fired by exactly one button in this panel; every listener null-checks the
     * field, so the host may attach these after construction.
     */
    interface Callbacks {
        void onSelectAll();
        void onReset();
        void onBack();
        void onConfirm();
    }

    private final TextView sizeValue;
    private final TextView performanceLabel;
    private final SeekBar performanceSlider;
    private final Button confirmButton;
    /**
     * These three views are assigned in buildStack and stay null before it runs;
     * setRecognizingCompact null-checks them before toggling visibility.
     */
    private View sizeCardView;
    private View hintCardView;
    private View performanceBlockView;
    /**
     * Created in footerRow rather than the constructor, so it is not final and
     * applyThemeAppearance checks it for null.
     */
    private Button backButton;
    private final ImageView exampleImageView;
    private final LinearLayout recognitionProgressBlock;
    private final TextView recognitionProgressLabel;
    private final ProgressBar recognitionProgressBar;
    /**
     * Holds only cards made through wrapCard, which is just the size card, so applyThemeAppearance
     * restyles it but never the hint card.
     */
    private final ArrayList<View> themedCards = new ArrayList<>();
    private Callbacks callbacks;

    /**
     * Static, so all panel instances share it. It is set only after a successful decode, so a
     * failed download leaves it null and the next panel tries again.
     */
    private static Bitmap cachedExample;
    private static final String EXAMPLE_URL =
            "https://assets.example/assets/show-case1.png";

    /**
     * The widgets held in final fields must exist before buildStack, because the block builders
     * add these same instances into their layouts. loadExampleImage runs last because it writes
     * into exampleImageView.
     */
    PatternImportGridFittingCropPanel(Context context) {
        super(context);
        PatternImportRefineUIComponents.clearContainerBackground(this);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        sizeValue = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(sizeValue);
        sizeValue.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        sizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        sizeValue.setTextColor(PatternImportRefineTheme.primary(context));

        performanceLabel = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(performanceLabel);
        performanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        performanceLabel.setTextColor(PatternImportRefineTheme.textSecondary(context));

        performanceSlider = new SeekBar(context);
        // Slider range is 0 to 100; this panel never reads the position, which the host handles
        // through getSlider.
        performanceSlider.setMax(100);
        PatternImportRefineUIComponents.stylePerformanceSeekBar(context, performanceSlider);

        confirmButton = PatternImportGridFittingUI.footerButton(context, "完成", true);
        exampleImageView = new ImageView(context);

        recognitionProgressLabel = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(recognitionProgressLabel);
        recognitionProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        recognitionProgressLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        recognitionProgressLabel.setTextColor(PatternImportRefineTheme.textSecondary(context));

        recognitionProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        recognitionProgressBar.setMax(100);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, recognitionProgressBar);

        recognitionProgressBlock = new LinearLayout(context);
        recognitionProgressBlock.setOrientation(VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(recognitionProgressBlock);
        // Stays hidden until setRecognizingCompact(true) swaps it in place of the size, hint and
        // performance blocks.
        recognitionProgressBlock.setVisibility(GONE);
        recognitionProgressBlock.addView(recognitionProgressLabel);
        LayoutParams progressLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLp.topMargin = PatternImportRefineTheme.dp(context, 4);
        recognitionProgressBlock.addView(recognitionProgressBar, progressLp);

        addView(buildStack(context));
        loadExampleImage();
    }

    /**
     * Reapplies the theme-dependent styles to the views already built: the registered cards, both
     * footer buttons, the slider and the progress bar. Text colors and the hint card background
     * keep the values chosen at construction.
     */
    void applyThemeAppearance() {
        Context context = getContext();
        for (View card : themedCards) {
            PatternImportGridFittingUI.applyNestedCardStyle(card, context);
        }
        if (backButton != null) {
            PatternImportGridFittingUI.applyFooterButtonTheme(context, backButton, false);
        }
        PatternImportGridFittingUI.applyFooterButtonTheme(context, confirmButton, true);
        PatternImportRefineUIComponents.stylePerformanceSeekBar(context, performanceSlider);
        PatternImportRefineUIComponents.styleHorizontalProgressBar(context, recognitionProgressBar);
    }

    void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Exposes the slider so the host can attach its own change listener and set its progress.
     */
    SeekBar getSlider() {
        return performanceSlider;
    }

    /**
     * The size text replaces the "-- x --" placeholder set in sizeCard. While cellCostEstimating
     * is true, confirm is disabled and drawn at half opacity; passing false restores it.
     */
    void update(String sizeText, String performanceText, boolean cellCostEstimating) {
        sizeValue.setText(sizeText);
        performanceLabel.setText(performanceText);
        confirmButton.setEnabled(!cellCostEstimating);
        confirmButton.setAlpha(cellCostEstimating ? 0.5f : 1.0f);
    }

    /**
     * With compact true, the size, hint and performance blocks are removed from layout (GONE, not
     * INVISIBLE) and the progress block takes their place; the footer stays visible either way.
     * Passing false reverses both.
     */
    void setRecognizingCompact(boolean compact) {
        int compactVisibility = compact ? GONE : VISIBLE;
        if (sizeCardView != null) {
            sizeCardView.setVisibility(compactVisibility);
        }
        if (hintCardView != null) {
            hintCardView.setVisibility(compactVisibility);
        }
        if (performanceBlockView != null) {
            performanceBlockView.setVisibility(compactVisibility);
        }
        recognitionProgressBlock.setVisibility(compact ? VISIBLE : GONE);
    }

    void updateRecognitionProgress(int completedSteps, int totalSteps, String statusText) {
        recognitionProgressLabel.setText(statusText);
        // Integer percentage, truncated: 3 of 8 steps gives 300 / 8 = 37. A total of zero or less
        // shows 0 instead of dividing by zero.
        recognitionProgressBar.setProgress(totalSteps > 0 ? completedSteps * 100 / totalSteps : 0);
    }

    /**
     * Assigns the three card fields before adding them, which is what lets setRecognizingCompact
     * reach them later; children stack top to bottom in the order added.
     */
    private LinearLayout buildStack(Context context) {
        LinearLayout stack = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(stack);
        stack.setOrientation(VERTICAL);
        int gap = PatternImportRefineTheme.dp(context, 8);
        sizeCardView = sizeCard(context);
        hintCardView = hintCard(context);
        performanceBlockView = performanceBlock(context);
        stack.addView(sizeCardView);
        stack.addView(hintCardView);
        stack.addView(performanceBlockView);
        stack.addView(recognitionProgressBlock);
        stack.addView(footerRow(context));
        // Starts at index 1 so every child except the first gets an 8dp gap above it. The cast
        // holds because children added without params receive LinearLayout params generated by the
        // stack.
        for (int i = 1; i < stack.getChildCount(); i++) {
            ((LayoutParams) stack.getChildAt(i).getLayoutParams()).topMargin = gap;
        }
        return stack;
    }

    /**
     * Label sits above the slider, which spans the full width with a 2dp gap.
     */
    private LinearLayout performanceBlock(Context context) {
        LinearLayout block = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(block);
        block.setOrientation(VERTICAL);
        block.addView(performanceLabel);
        LayoutParams sliderLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sliderLp.topMargin = PatternImportRefineTheme.dp(context, 2);
        block.addView(performanceSlider, sliderLp);
        return block;
    }

    /**
     * Uses wrapCard so the card is registered for theme refresh.
     */
    private View sizeCard(Context context) {
        FrameLayout card = wrapCard(context);
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = PatternImportRefineTheme.dp(context, 8);
        row.setPadding(pad, pad, pad, pad);

        LinearLayout sizeRow = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(sizeRow);
        sizeRow.setOrientation(VERTICAL);
        TextView caption = PatternImportGridFittingUI.caption(context, "生成尺寸");
        sizeRow.addView(caption);
        sizeValue.setText("-- x --");
        sizeRow.addView(sizeValue);
        // Width 0 with weight 1 lets the caption/value column take all leftover width, pushing the
        // tool buttons to the right edge at their natural size.
        row.addView(sizeRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout tools = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(tools);
        tools.setOrientation(HORIZONTAL);
        // Tool actions forward to the callbacks only when they are set.
        tools.addView(toolButton(context, "全选", () -> {
            if (callbacks != null) {
                callbacks.onSelectAll();
            }
        }));
        tools.addView(spacer(context, 8));
        tools.addView(toolButton(context, "重选", () -> {
            if (callbacks != null) {
                callbacks.onReset();
            }
        }));
        row.addView(tools);
        card.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Builds its own background instead of going through wrapCard, so it is not in themedCards and
     * keeps the primary color read here.
     */
    private View hintCard(Context context) {
        FrameLayout card = new FrameLayout(context);
        int primary = PatternImportRefineTheme.primary(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(PatternImportRefineTheme.dp(context, 12));
        // Fill is the primary color at 5% alpha and the 1dp stroke at 20% alpha; see applyAlpha
        // for how the alpha byte is computed.
        bg.setColor(applyAlpha(primary, 0.05f));
        bg.setStroke(PatternImportRefineTheme.dp(context, 1), applyAlpha(primary, 0.2f));
        PatternImportRefineTheme.applyBackground(card, bg);

        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = PatternImportRefineTheme.dp(context, 8);
        row.setPadding(pad, pad, pad, pad);

        LinearLayout text = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(text);
        text.setOrientation(VERTICAL);
        text.addView(hintLine(context, "拖动蓝点调整范围，系统已自动选择最大区域。", primary, false));
        // The explicit params override spacer's width-based params, giving a full-width 4dp
        // vertical gap in this vertical column.
        text.addView(spacer(context, 4), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, PatternImportRefineTheme.dp(context, 4)));
        text.addView(hintLine(context, "不要包含图纸坐标轴数字区域！",
                PatternImportRefineTheme.hintRed(context), true));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        exampleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Square side length from a dimension resource, truncated to whole pixels.
        int size = (int) context.getResources().getDimension(R.dimen.pattern_import_grid_fitting_hint_image);
        GradientDrawable imgBg = new GradientDrawable();
        imgBg.setCornerRadius(PatternImportRefineTheme.dp(context, 8));
        imgBg.setColor(Color.WHITE);
        imgBg.setStroke(PatternImportRefineTheme.dp(context, 2), Color.WHITE);
        PatternImportRefineTheme.applyBackground(exampleImageView, imgBg);

        row.addView(spacer(context, 8));
        row.addView(exampleImageView, new LinearLayout.LayoutParams(size, size));
        card.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Assigns backButton here and attaches the confirm listener to the constructor-made button.
     * Both buttons have weight 1 and width 0, so they share the row equally around an 8dp spacer.
     */
    private LinearLayout footerRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(HORIZONTAL);
        backButton = PatternImportGridFittingUI.footerButton(context, "上一步", false);
        backButton.setOnClickListener(view -> {
            if (callbacks != null) {
                callbacks.onBack();
            }
        });
        confirmButton.setOnClickListener(view -> {
            if (callbacks != null) {
                callbacks.onConfirm();
            }
        });
        row.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(spacer(context, 8));
        row.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /**
     * Compact pill button with primary-colored text on the soft primary background; a click just
     * runs the given action.
     */
    private Button toolButton(Context context, String text, Runnable action) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(PatternImportRefineTheme.primary(context));
        PatternImportRefineTheme.applyControlRoundedRect(button, context,
                PatternImportRefineTheme.primarySoftBg(context), 8f);
        int ph = PatternImportRefineTheme.dp(context, 10);
        int pv = PatternImportRefineTheme.dp(context, 6);
        button.setPadding(ph, pv, ph, pv);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView hintLine(Context context, String text, int color, boolean bold) {
        TextView view = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(view);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * On a cache hit, the image is set synchronously and no thread starts. Otherwise each call
     * starts its own download, so panels built before the first one finishes each fetch the image.
     */
    private void loadExampleImage() {
        if (cachedExample != null) {
            exampleImageView.setImageBitmap(cachedExample);
            return;
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The scheme and host come from a system property with a built-in default, and
                // only the path of EXAMPLE_URL is appended, so any query or fragment in it is
                // dropped.
                conn =
                        (HttpURLConnection) new URL(System.getProperty("privalix.assetsBase", "https://assets.example")
                                + new URL(EXAMPLE_URL).getPath()).openConnection();
                conn.connect();
                // decodeStream returns null for undecodable data; in that case nothing is cached
                // and the image view stays empty.
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                if (bitmap == null) {
                    Log.e("PatternImportGridFitting", "crop example decode failed");
                    return;
                }
                cachedExample = bitmap;
                // Views must be touched on the UI thread, so the bitmap is handed over with post;
                // the captured local is used, not the static field.
                post(() -> exampleImageView.setImageBitmap(bitmap));
            } catch (Exception ex) {
                Log.e("PatternImportGridFitting", "crop example load failed: " + ex.getMessage());
            } finally {
                // Runs on every exit path, including the early return after a failed decode.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Styles the card as nested and registers it in themedCards so applyThemeAppearance can
     * restyle it later.
     */
    private FrameLayout wrapCard(Context context) {
        FrameLayout card = new FrameLayout(context);
        PatternImportGridFittingUI.applyNestedCardStyle(card, context);
        themedCards.add(card);
        return card;
    }

    /**
     * Gives a fixed gap in dp along a horizontal row, with the height left to wrap content;
     * callers in vertical layouts pass their own params.
     */
    private static View spacer(Context context, int widthDp) {
        View view = new View(context);
        PatternImportRefineUIComponents.clearContainerBackground(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(PatternImportRefineTheme.dp(context, widthDp),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static int applyAlpha(int color, float alpha) {
        // Keeps the RGB bits and replaces the alpha byte with round(alpha * 255). For example,
        // 0xFF112233 with 0.2 becomes round(51) = 0x33, giving 0x33112233; with 0.05 it becomes
        // round(12.75) = 13 = 0x0D.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255f) << 24);
    }
}
