/*
 * Builds and restyles the widgets of the grid-fitting screen: captions, square icon press buttons,
 * full-width footer buttons, icon-and-label headers and rounded panel backgrounds. Colors come
 * from PatternImportRefineTheme and sizes from dimension resources. The factory methods return a
 * new view, several with LinearLayout params for their parent, while the apply methods restyle a
 * view that already exists.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

/** 格子铺设微调页的控件样式与 View 创建，不依赖具体页面业务状态 */
final class PatternImportGridFittingUI {

    private PatternImportGridFittingUI() {
    }

    /**
     * Caption in the theme's secondary text color.
     */
    static TextView caption(Context context, String text) {
        return caption(context, text, PatternImportRefineTheme.textSecondary(context));
    }

    static TextView caption(Context context, String text, int color) {
        TextView view = new TextView(context);
        // Clears the default background before the 10sp bold text is applied.
        PatternImportRefineUIComponents.clearTextViewBackground(view);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(color);
        return view;
    }

    /**
     * Square icon button of sizeDp whose colors flip with active: active gets a primary fill and
     * white icon, inactive a soft primary fill and a primary-colored icon.
     */
    static ImageButton pressButton(Context context, int iconRes, int sizeDp, boolean active) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        int iconTint = active ? 0xFFFFFFFF : PatternImportRefineTheme.primary(context);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(iconTint));
        int sizePx = PatternImportRefineTheme.dp(context, sizeDp);
        // The corner radius is read in pixels from resources, whereas sizeDp goes through the
        // theme's dp conversion.
        float radiusPx = context.getResources().getDimension(R.dimen.pattern_import_grid_fitting_press_radius);
        int fillColor = active ? PatternImportRefineTheme.primary(context) : PatternImportRefineTheme.primarySoftBg(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(radiusPx);
        background.setColor(fillColor);
        PatternImportRefineTheme.applyControlBackground(button, background);
        // Centered scale type with zero padding keeps the icon unscaled in the middle of the
        // square.
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return button;
    }

    /**
     * Inactive press button sized by the compact dimension, converted back to dp because
     * pressButton takes dp.
     */
    static ImageButton compactPressButton(Context context, int iconRes) {
        return pressButton(
                context,
                iconRes,
                dimenDp(context, R.dimen.pattern_import_grid_fitting_compact_btn),
                false
        );
    }

    /**
     * Full-width footer button whose fill and text color depend on primary, using the same color
     * and radius rules as applyFooterButtonTheme.
     */
    static Button footerButton(Context context, String label, boolean primary) {
        Button button = new Button(context);
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        int heightDp = dimenDp(context, R.dimen.pattern_import_grid_fitting_footer_height);
        int heightPx = PatternImportRefineTheme.dp(context, heightDp);
        // Rounded to whole dp by dimenDp before being widened back to float.
        float radiusDp = dimenDp(context, R.dimen.pattern_import_grid_fitting_footer_radius);
        if (primary) {
            button.setTextColor(0xFFFFFFFF);
            PatternImportRefineTheme.applyControlRoundedRect(
                    button,
                    context,
                    PatternImportRefineTheme.primary(context),
                    radiusDp
            );
        } else {
            button.setTextColor(PatternImportRefineTheme.textPrimary(context));
            PatternImportRefineTheme.applyControlRoundedRect(
                    button,
                    context,
                    PatternImportRefineTheme.surfaceBase(context),
                    radiusDp
            );
        }
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        return button;
    }

    /**
     * Compact inactive button that runs the listener on each tap.
     */
    static ImageButton axisStepButton(Context context, int iconRes, View.OnClickListener listener) {
        ImageButton button = compactPressButton(context, iconRes);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Horizontal row with a tinted icon and a label in the same color; the label takes all
     * remaining width with weight 1 after a 6dp gap.
     */
    static LinearLayout labeledHeader(Context context, int iconRes, String label, int color) {
        LinearLayout row = new LinearLayout(context);
        PatternImportRefineUIComponents.clearContainerBackground(row);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        PatternImportRefineUIComponents.clearContainerBackground(icon);
        icon.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color));
        int iconDp = dimenDp(context, R.dimen.pattern_import_grid_fitting_header_icon);
        int iconSizePx = PatternImportRefineTheme.dp(context, iconDp);
        row.addView(icon, new LinearLayout.LayoutParams(iconSizePx, iconSizePx));
        TextView labelView = caption(context, label, color);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = PatternImportRefineTheme.dp(context, 6f);
        row.addView(labelView, textLp);
        return row;
    }

    /**
     * Rounded fill with a 1dp theme border; the radius comes from resources in pixels.
     */
    static GradientDrawable panelDrawable(Context context, int fillColor) {
        float radiusPx = context.getResources().getDimension(R.dimen.pattern_import_grid_fitting_panel_radius);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radiusPx);
        drawable.setColor(fillColor);
        drawable.setStroke(
                PatternImportRefineTheme.dp(context, 1f),
                PatternImportRefineTheme.border(context)
        );
        return drawable;
    }

    /** 控制区内嵌层使用外层控制色。 */
    static GradientDrawable nestedCardDrawable(Context context) {
        return panelDrawable(context, PatternImportRefineTheme.controlOnCard(context));
    }

    /**
     * Clears any existing background first, then applies the nested card drawable through the
     * theme.
     */
    static void applyNestedCardStyle(View target, Context context) {
        PatternImportRefineUIComponents.clearContainerBackground(target);
        PatternImportRefineTheme.applyControlBackground(target, nestedCardDrawable(context));
    }

    static void applyInnerSurfaceStyle(View target, Context context) {
        PatternImportRefineUIComponents.clearContainerBackground(target);
        PatternImportRefineTheme.applyControlBackground(target, innerSurface(context));
    }

    /**
     * Restyles an existing button with the same colors and radius footerButton uses, leaving its
     * size and text alone.
     */
    static void applyFooterButtonTheme(Context context, Button button, boolean primary) {
        float radiusDp = dimenDp(context, R.dimen.pattern_import_grid_fitting_footer_radius);
        if (primary) {
            button.setTextColor(0xFFFFFFFF);
            PatternImportRefineTheme.applyControlRoundedRect(
                    button,
                    context,
                    PatternImportRefineTheme.primary(context),
                    radiusDp
            );
        } else {
            button.setTextColor(PatternImportRefineTheme.textPrimary(context));
            PatternImportRefineTheme.applyControlRoundedRect(
                    button,
                    context,
                    PatternImportRefineTheme.surfaceBase(context),
                    radiusDp
            );
        }
    }

    /**
     * Same shape as panelDrawable but with the inner radius and the base surface fill.
     */
    static GradientDrawable innerSurface(Context context) {
        float radiusPx = context.getResources().getDimension(R.dimen.pattern_import_grid_fitting_inner_radius);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radiusPx);
        drawable.setColor(surfaceBase(context));
        drawable.setStroke(
                PatternImportRefineTheme.dp(context, 1f),
                PatternImportRefineTheme.border(context)
        );
        return drawable;
    }

    static int surfaceBase(Context context) {
        return PatternImportRefineTheme.surfaceBase(context);
    }

    /**
     * Converts a dimension resource, which Android returns in pixels, back to whole dp by dividing
     * by display density: 24 px at density 2.0 gives 12. Theme helpers turn dp into pixels again,
     * so fractional dp values are rounded away.
     */
    static int dimenDp(Context context, int dimenRes) {
        float px = context.getResources().getDimension(dimenRes);
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }
}
