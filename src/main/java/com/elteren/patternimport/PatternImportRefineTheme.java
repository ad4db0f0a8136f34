/*
 * Supplies the colors and drawables for the pattern import refine screen. Most base colors are
 * fields read from `PatternImportThemeSession.get(context)`, and derived colors re-tint them with
 * fixed alpha values. A few warning colors come straight from color resources. The builder methods
 * make `GradientDrawable`s whose dp radii are scaled by display density. The apply methods install
 * those drawables on views, clear tints and, for buttons, the state animator and elevation, then
 * add outline clipping, a border foreground or elevation as needed. A luminance test on the page
 * background picks the border colors for dark pages.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

/**
 * Color and shape tokens for the pattern import refine UI.
 */
final class PatternImportRefineTheme {

    /**
     * Static holder only; the private constructor blocks instances.
     */
    private PatternImportRefineTheme() {}

    /**
     * Short alias that returns exactly what `canvasBackground` returns.
     */
    static int canvasBg(@NonNull Context context) {
        return canvasBackground(context);
    }

    /** Grid stage / viewport area: page background at 92% alpha. */
    static int canvasBackground(@NonNull Context context) {
        int page = pageBackground(context);
        // Keeps the page's RGB and replaces its alpha, so any alpha the page color had is dropped;
        // `Math.round(255 * 0.92)` is `Math.round(234.6)`, which gives alpha 235.
        return Color.argb(Math.round(255f * 0.92f),
                Color.red(page), Color.green(page), Color.blue(page));
    }

    static int pageBackground(@NonNull Context context) {
        return PatternImportThemeSession.get(context).pageBackground;
    }

    static int cardBackground(@NonNull Context context) {
        return PatternImportThemeSession.get(context).cardBackground;
    }

    static int surfaceBase(@NonNull Context context) {
        return PatternImportThemeSession.get(context).surfaceBase;
    }

    static int border(@NonNull Context context) {
        return PatternImportThemeSession.get(context).border;
    }

    static int primary(@NonNull Context context) {
        return PatternImportThemeSession.get(context).primary;
    }

    static int textPrimary(@NonNull Context context) {
        return PatternImportThemeSession.get(context).textPrimary;
    }

    static int textSecondary(@NonNull Context context) {
        return PatternImportThemeSession.get(context).textSecondary;
    }

    /** Control fill on the page background. */
    static int controlOnPage(@NonNull Context context) {
        // Controls take the opposite surface color from what they sit on, so a control on the page
        // uses the card color and `controlOnCard` uses the page color.
        return cardBackground(context);
    }

    /** Control fill on a card background. */
    static int controlOnCard(@NonNull Context context) {
        return pageBackground(context);
    }

    static int surfaceGlass(@NonNull Context context) {
        int card = cardBackground(context);
        // Alpha is `Math.round(216.75)`, which is 217, over the card's RGB.
        return Color.argb(Math.round(255f * 0.85f), Color.red(card), Color.green(card), Color.blue(card));
    }

    /** Menu / emphasis button fill. */
    static int flowPrimary(@NonNull Context context) {
        return primary(context);
    }

    static int primarySoftBg(@NonNull Context context) {
        return primaryAlpha(context, 0.12f);
    }

    static int primaryAlpha(@NonNull Context context, float alpha) {
        int primary = primary(context);
        // The fraction is clamped to 0..1 before scaling, so 1.5 gives 255 and -0.2 gives 0; 0.12
        // gives `Math.round(30.6)`, which is 31, and 0.15 gives 38.
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        return Color.argb(a, Color.red(primary), Color.green(primary), Color.blue(primary));
    }

    static int trackInactive(@NonNull Context context) {
        return primaryAlpha(context, 0.15f);
    }

    static int hintRed(@NonNull Context context) {
        // Resource colors like this one do not come from the theme session and so do not follow
        // its values.
        return ContextCompat.getColor(context, R.color.pattern_import_hint_red);
    }

    static int amberBackground(@NonNull Context context) {
        return ContextCompat.getColor(context, R.color.pattern_import_amber_bg);
    }

    static int amberText(@NonNull Context context) {
        return ContextCompat.getColor(context, R.color.pattern_import_amber_text);
    }

    @NonNull
    static GradientDrawable roundedCard(@NonNull Context context, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        // `getDimension` already returns pixels, so no `dp` conversion is applied here, unlike the
        // stroke width.
        drawable.setCornerRadius(context.getResources().getDimension(R.dimen.pattern_import_card_radius));
        drawable.setColor(fill);
        // A 1dp stroke at density 2.75 rounds to 3 px.
        drawable.setStroke(dp(context, 1), border(context));
        return drawable;
    }

    /** Translucent white on dark pages, otherwise ~40% primary. */
    static int modalPanelBorder(@NonNull Context context) {
        // Pages whose weighted brightness is below 0.35 count as dark and get white at alpha 102
        // (40%); for example, `#202020` scores 32/255 ≈ 0.13; otherwise primary at alpha
        // `Math.round(107.1)`, which is 107.
        if (relativeLuminance(pageBackground(context)) < 0.35f) {
            return Color.argb(102, 255, 255, 255);
        }
        return primaryAlpha(context, 0.42f);
    }

    @NonNull
    static GradientDrawable roundedModalPanel(@NonNull Context context, int fill, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setColor(fill);
        drawable.setStroke(modalPanelBorderWidth(context), modalPanelBorder(context));
        return drawable;
    }

    @NonNull
    static GradientDrawable roundedModalPanel(@NonNull Context context, int fill) {
        // The pixel dimension is divided back to dp because the three-argument overload multiplies
        // by density again; the round trip ends in `dp()` rounding to whole pixels.
        float radiusDp = context.getResources().getDimension(R.dimen.pattern_import_dialog_radius)
                / context.getResources().getDisplayMetrics().density;
        return roundedModalPanel(context, fill, radiusDp);
    }

    /** Dialog/sheet panels: rounded fill + modal border + elevation. */
    static void applyModalPanelStyle(@NonNull View view, @NonNull Context context, int fill, float radiusDp) {
        applyBackground(view, roundedModalPanel(context, fill, radiusDp));
        // Elevation must be set after `applyBackground`, which zeroes it for `Button` views.
        view.setElevation(modalPanelElevation(context));
    }

    static void applyModalPanelStyle(@NonNull View view, @NonNull Context context, int fill) {
        float radiusDp = context.getResources().getDimension(R.dimen.pattern_import_dialog_radius)
                / context.getResources().getDisplayMetrics().density;
        applyModalPanelStyle(view, context, fill, radiusDp);
    }

    static int modalPanelBorderWidth(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.pattern_import_modal_border_width);
    }

    /** Modal / dialog elevation. */
    static float modalPanelElevation(@NonNull Context context) {
        return context.getResources().getDimension(R.dimen.pattern_import_modal_elevation);
    }

    static int floatingPanelBorder(@NonNull Context context) {
        if (relativeLuminance(pageBackground(context)) < 0.35f) {
            return Color.argb(140, 255, 255, 255);
        }
        // Light pages get a fixed dark RGB at alpha 115 instead of a primary-based color.
        return Color.argb(115, 20, 26, 46);
    }

    static int floatingPanelBorderWidth(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.pattern_import_floating_panel_border_width);
    }

    /** Elevation of floating tool panels. */
    static float floatingPanelElevation(@NonNull Context context) {
        return context.getResources().getDimension(R.dimen.pattern_import_floating_panel_elevation);
    }

    @NonNull
    static GradientDrawable floatingPanelBorderOverlay(@NonNull Context context, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, radiusDp));
        // A transparent fill means only the stroke draws, so this can sit as a foreground over the
        // view's content.
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(floatingPanelBorderWidth(context), floatingPanelBorder(context));
        return drawable;
    }

    static void applyFloatingPanelStyle(@NonNull View view, @NonNull Context context, int fill, float radiusDp) {
        // The fill goes in the clipped background and the border in the foreground, so children
        // are clipped but the border draws over them; elevation comes last for the same reason as
        // in the modal style.
        applyControlBackground(view, roundedRect(context, fill, radiusDp));
        view.setForeground(floatingPanelBorderOverlay(context, radiusDp));
        view.setElevation(floatingPanelElevation(context));
    }

    private static float relativeLuminance(int color) {
        // Weights the 0–255 channels 0.299/0.587/0.114 and scales to 0..1; alpha is ignored.
        return (0.299f * Color.red(color)
                + 0.587f * Color.green(color)
                + 0.114f * Color.blue(color)) / 255f;
    }

    /** Width in dp of the legend count stepper. */
    static int legendCountStepperWidthDp() {
        // Returned in dp; callers convert it to pixels themselves.
        return 150;
    }

    @NonNull
    static GradientDrawable roundedRect(@NonNull Context context, int fill, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setColor(fill);
        return drawable;
    }

    /**
     * Applies background without Material tint, and without button state animator/elevation.
     */
    static void applyBackground(@NonNull View view, @Nullable Drawable drawable) {
        // Both tint lists are cleared so the drawable's own fill color is not recolored by a theme
        // tint.
        ViewCompat.setBackground(view, drawable);
        view.setBackgroundTintList(null);
        if (view instanceof AppCompatButton) {
            ((AppCompatButton) view).setSupportBackgroundTintList(null);
        }
        // Only `Button` views lose their press animator and elevation, so callers that want
        // elevation set it afterwards.
        if (view instanceof Button) {
            view.setStateListAnimator(null);
            view.setElevation(0);
        }
    }

    /** Control background with a matching rounded outline clip. */
    static void applyControlBackground(@NonNull View view, @NonNull GradientDrawable drawable) {
        applyBackground(view, drawable);
        // The radius is captured once, so later changes to the drawable's corner radius do not
        // reach the outline.
        final float radiusPx = drawable.getCornerRadius();
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                // Before layout, width or height is 0; the outline is left empty instead of
                // getting a zero-size rect.
                if (target.getWidth() <= 0 || target.getHeight() <= 0) {
                    return;
                }
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radiusPx);
            }
        });
    }

    static void applyControlRoundedRect(@NonNull View view, @NonNull Context context, int fill, float radiusDp) {
        applyControlBackground(view, roundedRect(context, fill, radiusDp));
    }

    static void applyControlRoundedCard(@NonNull View view, @NonNull Context context, int fill) {
        applyControlBackground(view, roundedCard(context, fill));
    }

    /** Corner viewports: card fill + border, clipped to the rounded outline. */
    static void applyCornerViewportStyle(@NonNull View view, @NonNull Context context) {
        // Same pixel-to-dp round trip as for the dialog radius, since `roundedRect` takes dp.
        float radiusDp = context.getResources().getDimension(R.dimen.pattern_import_corner_viewport_radius)
                / context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = roundedRect(context, cardBackground(context), radiusDp);
        drawable.setStroke(dp(context, 1), border(context));
        applyControlBackground(view, drawable);
        // Set after `applyControlBackground` so a `Button` does not keep the zero elevation from
        // `applyBackground`.
        view.setElevation(context.getResources().getDimension(R.dimen.pattern_import_corner_viewport_elevation));
    }

    static int dp(@NonNull Context context, float dp) {
        // Rounds to the nearest pixel; 1dp at density 1.5 becomes 2 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
