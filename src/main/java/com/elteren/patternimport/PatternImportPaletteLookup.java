/*
 * Holds one installed palette session in static fields, a lowercased key, its color entries and an
 * alias index, and resolves color references against it. installSession replaces the key and
 * entries and rebuilds the index from PatternImportColorCodeNormalize.aliasKeys of each entry's id
 * and code. A lookup runs the incoming reference through the same aliasKeys and takes the first
 * indexed hit. Methods that take a paletteKey resolve only when it matches the session key, while
 * the InInstalledSession variants skip that check. Several methods treat "0" and "-1" as special
 * ids.
 */
package com.elteren.patternimport;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PatternImportPaletteLookup {

    /**
     * colorInt passes hex to Color.parseColor, so it must be in a form that method accepts.
     */
    static final class ColorEntry {
        final String id;
        final String code;
        final String hex;

        ColorEntry(String id, String code, String hex) {
            this.id = id;
            this.code = code;
            this.hex = hex;
        }
    }

    /**
     * Set to "" when cleared. hasSession also requires a non-empty color list, so a null key alone
     * never matches a cleared session.
     */
    private static String sessionPaletteKey = "";
    private static List<ColorEntry> sessionColors = new ArrayList<>();
    /**
     * putIfAbsent means the first entry to claim an alias keeps it. Within an entry, id aliases
     * are added before code aliases.
     */
    private static final Map<String, ColorEntry> aliasIndex = new HashMap<>();
    /**
     * Light grey that colorInt returns when an id cannot be resolved in the session.
     */
    private static final int MISSING_COLOR = Color.rgb(204, 204, 204);

    private PatternImportPaletteLookup() {
    }

    static void installSession(String paletteKey, List<ColorEntry> colors) {
        sessionPaletteKey = paletteKey == null ? "" : paletteKey.toLowerCase(Locale.US);
        // The list is copied, so later changes to the caller's list do not reach the session or
        // its index.
        sessionColors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        rebuildAliasIndex();
    }

    static void clearSession() {
        sessionPaletteKey = "";
        sessionColors = new ArrayList<>();
        aliasIndex.clear();
    }

    /**
     * The key comparison ignores case because both sides are lowercased with Locale.US.
     */
    static boolean hasSession(String paletteKey) {
        final String key = paletteKey == null ? "" : paletteKey.toLowerCase(Locale.US);
        return !sessionColors.isEmpty() && key.equals(sessionPaletteKey);
    }

    /**
     * "0" and "-1" get fixed light colors before any lookup. A hex that Color.parseColor cannot
     * read makes it throw IllegalArgumentException.
     */
    static int colorInt(String colorId, String paletteKey) {
        if ("0".equals(colorId)) {
            return Color.rgb(248, 250, 252);
        }
        if ("-1".equals(colorId)) {
            return Color.rgb(226, 232, 240);
        }
        final String hex = hexFor(colorId, paletteKey);
        if (hex != null) {
            return Color.parseColor(hex);
        }
        return MISSING_COLOR;
    }

    /**
     * Example: white has luma 1.0 and gets dark text. Yellow (255, 255, 0) has luma 0.886 and also
     * gets dark text. Pure red has luma 0.299 and gets white.
     */
    static int contrastTextColor(int backgroundColor) {
        final double r = Color.red(backgroundColor) / 255d;
        final double gr = Color.green(backgroundColor) / 255d;
        final double b = Color.blue(backgroundColor) / 255d;
        final double luma = 0.299 * r + 0.587 * gr + 0.114 * b;
        return luma > 0.62 ? Color.rgb(26, 26, 26) : Color.WHITE;
    }

    /**
     * Equal strings match at once. If both sides resolve, their entry ids decide. Otherwise,
     * including when only one side resolves, sharing any alias key counts as the same color.
     */
    static boolean sameSessionColor(String firstId, String secondId, String paletteKey) {
        if (firstId == null || secondId == null) {
            return false;
        }
        if (firstId.equals(secondId)) {
            return true;
        }
        final ColorEntry firstColor = resolveSessionColor(firstId, paletteKey);
        final ColorEntry secondColor = resolveSessionColor(secondId, paletteKey);
        if (firstColor != null && secondColor != null) {
            return firstColor.id.equals(secondColor.id);
        }
        final Set<String> firstAliases = PatternImportColorCodeNormalize.aliasKeys(firstId);
        for (String alias : PatternImportColorCodeNormalize.aliasKeys(secondId)) {
            if (firstAliases.contains(alias)) {
                return true;
            }
        }
        return false;
    }

    static ColorEntry resolveSessionColor(String colorId, String paletteKey) {
        if (!hasSession(paletteKey) || colorId == null || colorId.isEmpty()) {
            return null;
        }
        return resolveSessionColorInInstalledSession(colorId);
    }

    /**
     * Aliases are tried in the order aliasKeys yields them, and the first one found in the index
     * wins.
     */
    static ColorEntry resolveSessionColorInInstalledSession(String colorId) {
        if (sessionColors.isEmpty() || colorId == null || colorId.isEmpty()) {
            return null;
        }
        for (String alias : PatternImportColorCodeNormalize.aliasKeys(colorId)) {
            final ColorEntry indexed = aliasIndex.get(alias);
            if (indexed != null) {
                return indexed;
            }
        }
        return null;
    }

    static String cnnColorIdFromClassId(String classId) {
        return cnnColorIdFromParsedLabel(PatternImportRecognitionGrouping.displayCode(classId));
    }

    /**
     * "0" and "__TRANSPARENT__" both map to "__TRANSPARENT__". Any integer string, such as "42" or
     * "-1", is returned unchanged without a session check. Other labels must resolve in the
     * installed session, or the method logs and throws.
     */
    static String cnnColorIdFromParsedLabel(String label) {
        if (label == null || label.isEmpty()) {
            return "";
        }
        if ("__TRANSPARENT__".equals(label) || "0".equals(label)) {
            return "__TRANSPARENT__";
        }
        try {
            Integer.parseInt(label);
            return label;
        } catch (NumberFormatException ignored) {
            final ColorEntry match = resolveSessionColorInInstalledSession(label);
            if (match != null) {
                return match.id;
            }
        }
        Log.e("PatternImport", "cnnColorId unresolved label=" + label
            + " paletteKey=" + sessionPaletteKey
            + " colorCount=" + sessionColors.size());
        throw new IllegalStateException("Cannot resolve CNN color id: " + label);
    }

    /**
     * The fallback chain is the session entry's code, then the display code, then the raw id
     * itself.
     */
    static String beadCodeFor(String colorId, String paletteKey) {
        final ColorEntry colorEntry = resolveSessionColor(colorId, paletteKey);
        if (colorEntry != null) {
            return colorEntry.code;
        }
        final String displayCode = PatternImportRecognitionGrouping.displayCode(colorId);
        if (displayCode != null && !displayCode.isEmpty()) {
            return displayCode;
        }
        return colorId;
    }

    static String beadCodeInInstalledSession(String colorId) {
        final ColorEntry colorEntry = resolveSessionColorInInstalledSession(colorId);
        if (colorEntry != null) {
            return colorEntry.code;
        }
        final String displayCode = PatternImportRecognitionGrouping.displayCode(colorId);
        if (displayCode != null && !displayCode.isEmpty()) {
            return displayCode;
        }
        return colorId;
    }

    /**
     * "-1" becomes an empty id and "0" becomes the transparent marker. Every other id must resolve
     * in the session with a matching key, or this throws.
     */
    static String importGridColorId(String colorId, String paletteKey) {
        if ("-1".equals(colorId)) {
            return "";
        }
        if ("0".equals(colorId)) {
            return "__TRANSPARENT__";
        }
        final ColorEntry colorEntry = resolveSessionColor(colorId, paletteKey);
        if (colorEntry == null) {
            throw new IllegalStateException("Cannot resolve grid import color id: " + colorId);
        }
        return colorEntry.id;
    }

    /**
     * Works in the opposite direction from importGridColorId and returns the bead code. "0" and
     * "-1" pass through unchanged.
     */
    static String gridExportColorId(String colorId, String paletteKey) {
        if ("0".equals(colorId) || "-1".equals(colorId)) {
            return colorId;
        }
        final ColorEntry colorEntry = resolveSessionColor(colorId, paletteKey);
        if (colorEntry == null) {
            throw new IllegalStateException("Cannot resolve grid export color id: " + colorId);
        }
        return colorEntry.code;
    }

    /**
     * Gives an empty list when paletteKey does not match the session. The copy keeps the session's
     * own order untouched by the sort.
     */
    static List<ColorEntry> sortedColors(String paletteKey) {
        final List<ColorEntry> colors = new ArrayList<>(colorsFor(paletteKey));
        colors.sort((a, b) -> PatternImportBeadColorOrder.compare(a.code, b.code));
        return colors;
    }

    private static String hexFor(String colorId, String paletteKey) {
        final ColorEntry colorEntry = resolveSessionColor(colorId, paletteKey);
        return colorEntry == null ? null : colorEntry.hex;
    }

    /**
     * Returns the session list itself, not a copy, so callers must copy it before changing it.
     */
    private static List<ColorEntry> colorsFor(String paletteKey) {
        final String key = paletteKey == null ? "" : paletteKey.toLowerCase(Locale.US);
        if (!key.equals(sessionPaletteKey)) {
            return new ArrayList<>();
        }
        return sessionColors;
    }

    /**
     * Rebuilt from scratch on every install, so aliases from an earlier palette never remain.
     */
    private static void rebuildAliasIndex() {
        aliasIndex.clear();
        for (ColorEntry color : sessionColors) {
            for (String alias : PatternImportColorCodeNormalize.aliasKeys(color.id)) {
                aliasIndex.putIfAbsent(alias, color);
            }
            for (String alias : PatternImportColorCodeNormalize.aliasKeys(color.code)) {
                aliasIndex.putIfAbsent(alias, color);
            }
        }
    }
}
