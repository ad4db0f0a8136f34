/*
 * Holds the seven colors used to paint the import screens, built either from the app's color
 * resources or from a "theme" object sent with a plugin call. fromCall parses each key on its own,
 * so a missing, blank or unparseable entry falls back to that field's resource default while the
 * other keys still apply. parseCssColor accepts rgba(...), rgb(...) and hex forms, with or without
 * a leading #.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

final class PatternImportThemeTokens {
    private static final String TAG = "PatternImportTheme";

    final int pageBackground;
    final int cardBackground;
    final int surfaceBase;
    final int border;
    final int primary;
    final int textPrimary;
    final int textSecondary;

    private PatternImportThemeTokens(
            int pageBackground,
            int cardBackground,
            int surfaceBase,
            int border,
            int primary,
            int textPrimary,
            int textSecondary
    ) {
        this.pageBackground = pageBackground;
        this.cardBackground = cardBackground;
        this.surfaceBase = surfaceBase;
        this.border = border;
        this.primary = primary;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
    }

    static PatternImportThemeTokens defaults(Context context) {
        return new PatternImportThemeTokens(
                ContextCompat.getColor(context, R.color.pattern_import_page_bg),
                ContextCompat.getColor(context, R.color.pattern_import_card_bg),
                ContextCompat.getColor(context, R.color.pattern_import_field_bg),
                ContextCompat.getColor(context, R.color.pattern_import_border),
                ContextCompat.getColor(context, R.color.pattern_import_primary),
                ContextCompat.getColor(context, R.color.pattern_import_text_primary),
                ContextCompat.getColor(context, R.color.pattern_import_text_secondary));
    }

    static PatternImportThemeTokens fromCall(Context context, PluginCall call) {
        PatternImportThemeTokens fallback = defaults(context);
        JSObject theme = call.getObject("theme");
        // Without a theme object every token is the resource default.
        if (theme == null) {
            return fallback;
        }
        // JavaScript keys map onto fields by position: base is the page background, surface the
        // card background, accentSoft the surface base and accent the primary color.
        return new PatternImportThemeTokens(
                parseColor(theme.optString("base", ""), fallback.pageBackground, "base"),
                parseColor(theme.optString("surface", ""), fallback.cardBackground, "surface"),
                parseColor(theme.optString("accentSoft", ""), fallback.surfaceBase, "accentSoft"),
                parseColor(theme.optString("border", ""), fallback.border, "border"),
                parseColor(theme.optString("accent", ""), fallback.primary, "accent"),
                parseColor(theme.optString("primaryText", ""), fallback.textPrimary, "primaryText"),
                parseColor(theme.optString("secondaryText", ""), fallback.textSecondary, "secondaryText"));
    }

    private static int parseColor(String value, int fallback, String field) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return parseCssColor(value.trim());
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "theme." + field + " parse failed value=" + value + " reason=" + error.getMessage());
            return fallback;
        }
    }

    static int parseCssColor(String value) {
        // Example: "rgba(255, 0, 0, 0.5)" gives red 255 and alpha round(127.5) = 128; alpha is a
        // 0–1 fraction scaled to 255, while the color channels are taken as 0–255 directly.
        if (value.startsWith("rgba(") && value.endsWith(")")) {
            String inner = value.substring(5, value.length() - 1);
            String[] parts = inner.split(",");
            if (parts.length != 4) {
                throw new IllegalArgumentException("rgba requires 4 components");
            }
            int red = clamp255(Float.parseFloat(parts[0].trim()));
            int green = clamp255(Float.parseFloat(parts[1].trim()));
            int blue = clamp255(Float.parseFloat(parts[2].trim()));
            int alpha = clamp255(Float.parseFloat(parts[3].trim()) * 255f);
            return Color.argb(alpha, red, green, blue);
        }
        // Channels are rounded and clamped, so "rgb(300, -5, 10.4)" becomes 255, 0, 10.
        if (value.startsWith("rgb(") && value.endsWith(")")) {
            String inner = value.substring(4, value.length() - 1);
            String[] parts = inner.split(",");
            if (parts.length != 3) {
                throw new IllegalArgumentException("rgb requires 3 components");
            }
            return Color.rgb(
                    clamp255(Float.parseFloat(parts[0].trim())),
                    clamp255(Float.parseFloat(parts[1].trim())),
                    clamp255(Float.parseFloat(parts[2].trim())));
        }
        // Any other input is treated as hex with # added when absent, so "ff8800" parses as
        // "#ff8800"; Color.parseColor throws IllegalArgumentException for forms it rejects.
        return Color.parseColor(value.startsWith("#") ? value : "#" + value);
    }

    private static int clamp255(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
