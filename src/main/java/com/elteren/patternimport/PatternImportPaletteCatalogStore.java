/*
 * Keeps one process-wide palette catalog in static fields: brands with their color lists, official
 * presets and a list of recent colors. install must run first. It stores the catalog, copies the
 * catalog's recent list into a session list, and hands the active brand's colors to
 * PatternImportPaletteLookup.installSession. The readers (brandKeys, colors,
 * officialPresetsForBrand, resolveRecent) build new lists from that catalog, or return empty lists
 * when none is installed. appendRecentColorId turns a color id into its hex and puts it at the
 * head of the session list, dropping older entries that name the same color.
 */
package com.elteren.patternimport;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PatternImportPaletteCatalogStore {

    /**
     * Preset id that colors treats like a null preset: the brand's whole color list, with no
     * filtering.
     */
    static final String PRESET_ALL = "virtual_all";
    private static final String TAG = "PatternImportPalette";

    /**
     * brandKeys lists these keys first and in this order, when the catalog has them; any other
     * brand keys follow.
     */
    private static final List<String> BRAND_DISPLAY_ORDER = List.of(
        "mard", "coco", "manman", "panpan", "mixiaowo"
    );

    /**
     * Null until install runs, and set back to null by clear; most readers return empty results
     * while it is null.
     */
    private static Catalog catalog;
    /**
     * Entries are hex strings added by appendRecentColorId, or whatever references came in the
     * catalog's recentColorIds. appendRecentColorId replaces this list as a whole, while clear
     * empties it in place.
     */
    private static List<String> sessionRecentColorIds = new ArrayList<>();

    /**
     * appendRecentColorId stops copying older entries at this size, so the new color plus up to
     * nine older ones remain.
     */
    private static final int MAX_RECENT_COLORS = 10;

    private PatternImportPaletteCatalogStore() {
    }

    /**
     * A null catalog empties the session list and only logs an error; the lookup session is then
     * left as it was.
     */
    static void install(Catalog installedCatalog) {
        catalog = installedCatalog;
        // The list is copied so that later appends never change the catalog's own recentColorIds.
        sessionRecentColorIds = installedCatalog == null
            ? new ArrayList<>()
            : new ArrayList<>(installedCatalog.recentColorIds);
        if (installedCatalog != null && !installedCatalog.brands.isEmpty()) {
            final List<PatternImportPaletteLookup.ColorEntry> activeColors =
                installedCatalog.brands.get(installedCatalog.activeBrand);
            // This throw comes after catalog and the recent list are assigned, so they stay set
            // even though no lookup session is installed.
            if (activeColors == null || activeColors.isEmpty()) {
                throw new IllegalStateException("paletteCatalog.activeBrand has no colors: " + installedCatalog.activeBrand);
            }
            PatternImportPaletteLookup.installSession(installedCatalog.activeBrand, activeColors);
            Log.i(TAG, "catalog installed activeBrand=" + installedCatalog.activeBrand
                + " brands=" + installedCatalog.brands.size()
                + " presets=" + installedCatalog.officialPresets.size()
                + " recent=" + installedCatalog.recentColorIds.size());
        } else {
            Log.e(TAG, "installCatalog failed: empty brands");
        }
    }

    /**
     * Only this store is reset; the session installed in PatternImportPaletteLookup is not cleared
     * here.
     */
    static void clear() {
        catalog = null;
        sessionRecentColorIds.clear();
    }

    /**
     * False both when nothing is installed and when the installed catalog has no brands.
     */
    static boolean hasCatalog() {
        return catalog != null && !catalog.brands.isEmpty();
    }

    /**
     * The "mard" fallback matches the default that the Catalog constructor applies to a null
     * active brand.
     */
    static String activeBrand() {
        return catalog == null ? "mard" : catalog.activeBrand;
    }

    static List<String> recentColorIds() {
        return new ArrayList<>(sessionRecentColorIds);
    }

    /**
     * Example: the list is [A, B, C] and B refers to the same color as id X, whose hex is H.
     * Appending X gives [H, A, C]. A missing catalog, or a null or empty id, is ignored silently;
     * an id not found in any brand is logged and ignored.
     */
    static void appendRecentColorId(String colorId) {
        if (catalog == null || colorId == null || colorId.isEmpty()) {
            return;
        }
        // The search covers every brand, not just the active one, and takes the first id match in
        // the brand map's iteration order.
        final String hex = findHexForColorId(colorId);
        if (hex == null) {
            Log.w(TAG, "appendRecentColorId unresolved colorId=" + colorId);
            return;
        }
        final List<String> next = new ArrayList<>();
        next.add(hex);
        for (String existing : sessionRecentColorIds) {
            // The size is checked before each add, so the result never holds more than
            // MAX_RECENT_COLORS entries.
            if (next.size() >= MAX_RECENT_COLORS) {
                break;
            }
            // Older entries that name the new color by hex, by id or by any reference matchRef
            // resolves to it are dropped, so each color appears only once.
            if (isSameRecentColor(existing, colorId, hex)) {
                continue;
            }
            next.add(existing);
        }
        sessionRecentColorIds = next;
    }

    /**
     * The brand is lowercased to match OfficialPreset.baseBrand, which its constructor lowercases.
     * A null brand becomes "" and matches only presets with an empty base brand.
     */
    static List<OfficialPreset> officialPresetsForBrand(String baseBrand) {
        if (catalog == null) {
            return new ArrayList<>();
        }
        final String brand = baseBrand == null ? "" : baseBrand.toLowerCase(Locale.US);
        final List<OfficialPreset> presets = new ArrayList<>();
        for (OfficialPreset preset : catalog.officialPresets) {
            if (preset.baseBrand.equals(brand)) {
                presets.add(preset);
            }
        }
        // Largest presets come first: sizes 120, 48 and 221 come out as 221, 120, 48. List.sort is
        // stable, so presets of equal size keep catalog order.
        presets.sort((a, b) -> Integer.compare(b.colorIds.size(), a.colorIds.size()));
        return presets;
    }

    static List<String> brandKeys() {
        if (catalog == null) {
            return new ArrayList<>();
        }
        final List<String> ordered = new ArrayList<>();
        for (String brand : BRAND_DISPLAY_ORDER) {
            if (catalog.brands.containsKey(brand)) {
                ordered.add(brand);
            }
        }
        // Brands map is a HashMap, so brands outside the display order follow in an unspecified
        // order.
        for (String brand : catalog.brands.keySet()) {
            if (!ordered.contains(brand)) {
                ordered.add(brand);
            }
        }
        return ordered;
    }

    /**
     * Works without a catalog. Known keys get their display casing, and any other key is
     * uppercased, for example "foo" gives "FOO".
     */
    static String brandLabel(String brandKey) {
        if (brandKey == null) {
            return "";
        }
        return switch (brandKey.toLowerCase(Locale.US)) {
            case "mard" -> "MARD";
            case "coco" -> "COCO";
            case "manman" -> "ManMan";
            case "panpan" -> "PanPan";
            case "mixiaowo" -> "MiXiaoWo";
            default -> brandKey.toUpperCase(Locale.US);
        };
    }

    /**
     * A null brand key means the active brand, and an unknown brand gives an empty list. An
     * unknown preset id falls back to the whole brand. The result is always a new list sorted by
     * PatternImportBeadColorOrder on code.
     */
    static List<PatternImportPaletteLookup.ColorEntry> colors(String brandKey, String presetId) {
        if (catalog == null) {
            return new ArrayList<>();
        }
        final String brand = brandKey == null ? catalog.activeBrand : brandKey.toLowerCase(Locale.US);
        final List<PatternImportPaletteLookup.ColorEntry> brandColors = catalog.brands.get(brand);
        if (brandColors == null) {
            return new ArrayList<>();
        }
        if (presetId == null || PRESET_ALL.equals(presetId)) {
            return sortedCopy(brandColors);
        }
        // findPreset searches every preset whatever its base brand, so a preset of another brand
        // still filters this brand's colors by id.
        final OfficialPreset preset = findPreset(presetId);
        if (preset == null) {
            return sortedCopy(brandColors);
        }
        // Filtering uses exact id equality, so preset ids that are absent from this brand are
        // silently ignored.
        final Set<String> allowedIds = new HashSet<>(preset.colorIds);
        final List<PatternImportPaletteLookup.ColorEntry> filtered = new ArrayList<>();
        for (PatternImportPaletteLookup.ColorEntry entry : brandColors) {
            if (allowedIds.contains(entry.id)) {
                filtered.add(entry);
            }
        }
        return sortedCopy(filtered);
    }

    /**
     * Each reference is matched against the brand's full list, keeping the input order. References
     * that stay unresolved or are empty are skipped, and a second reference to an already resolved
     * id is dropped.
     */
    static List<PatternImportPaletteLookup.ColorEntry> resolveRecent(String brandKey, List<String> recentIds) {
        final List<PatternImportPaletteLookup.ColorEntry> allColors = colors(brandKey, PRESET_ALL);
        if (recentIds == null || recentIds.isEmpty() || allColors.isEmpty()) {
            return new ArrayList<>();
        }
        final List<PatternImportPaletteLookup.ColorEntry> resolved = new ArrayList<>();
        final Set<String> seenIds = new HashSet<>();
        for (String recentId : recentIds) {
            if (recentId == null || recentId.isEmpty()) {
                continue;
            }
            final PatternImportPaletteLookup.ColorEntry match = matchRef(recentId, allColors);
            if (match != null && seenIds.add(match.id)) {
                resolved.add(match);
            }
        }
        return resolved;
    }

    /**
     * The reference must be non-null, and it is trimmed. The first pass accepts an exact id, or a
     * code or hex equal ignoring case; hex is also tried with "#" added, so "ff0000" matches
     * "#FF0000".
     */
    private static PatternImportPaletteLookup.ColorEntry matchRef(String ref,
                                                                  List<PatternImportPaletteLookup.ColorEntry> colors) {
        final String trimmed = ref.trim();
        final String lower = trimmed.toLowerCase(Locale.US);
        for (PatternImportPaletteLookup.ColorEntry entry : colors) {
            if (entry.id.equals(trimmed)
                || entry.code.equalsIgnoreCase(trimmed)
                || entry.hex.equalsIgnoreCase(trimmed)
                || entry.hex.equalsIgnoreCase("#" + trimmed)) {
                return entry;
            }
        }
        // The second pass adds a case-insensitive id match. Because it runs separately, an exact
        // match anywhere in the list beats a case-folded id match on an earlier entry.
        for (PatternImportPaletteLookup.ColorEntry entry : colors) {
            if (entry.id.toLowerCase(Locale.US).equals(lower)
                || entry.code.toLowerCase(Locale.US).equals(lower)) {
                return entry;
            }
        }
        return null;
    }

    private static OfficialPreset findPreset(String presetId) {
        if (catalog == null || presetId == null) {
            return null;
        }
        for (OfficialPreset preset : catalog.officialPresets) {
            if (presetId.equals(preset.id)) {
                return preset;
            }
        }
        return null;
    }

    /**
     * The input is copied before sorting, so the catalog's brand lists are never reordered.
     */
    private static List<PatternImportPaletteLookup.ColorEntry> sortedCopy(List<PatternImportPaletteLookup.ColorEntry> colors) {
        final List<PatternImportPaletteLookup.ColorEntry> sorted = new ArrayList<>(colors);
        sorted.sort((a, b) -> PatternImportBeadColorOrder.compare(a.code, b.code));
        return sorted;
    }

    private static String findHexForColorId(String colorId) {
        if (catalog == null) {
            return null;
        }
        for (List<PatternImportPaletteLookup.ColorEntry> colors : catalog.brands.values()) {
            for (PatternImportPaletteLookup.ColorEntry entry : colors) {
                if (colorId.equals(entry.id)) {
                    return entry.hex;
                }
            }
        }
        return null;
    }

    /**
     * An existing entry may be a hex, an id or a code. The cheap equality check runs first, then
     * matchRef resolves the entry in each brand and compares the resulting id with colorId.
     */
    private static boolean isSameRecentColor(String existingRef, String colorId, String hex) {
        if (existingRef.equalsIgnoreCase(hex) || existingRef.equals(colorId)) {
            return true;
        }
        if (catalog == null) {
            return false;
        }
        for (List<PatternImportPaletteLookup.ColorEntry> colors : catalog.brands.values()) {
            final PatternImportPaletteLookup.ColorEntry match = matchRef(existingRef, colors);
            if (match != null && colorId.equals(match.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The constructor turns null arguments into empty collections and lowercases activeBrand,
     * defaulting it to "mard". The brand map is copied shallowly, so its color lists are shared
     * with the caller.
     */
    static final class Catalog {
        final String activeBrand;
        final List<String> recentColorIds;
        final Map<String, List<PatternImportPaletteLookup.ColorEntry>> brands;
        final List<OfficialPreset> officialPresets;

        Catalog(String activeBrand,
               List<String> recentColorIds,
               Map<String, List<PatternImportPaletteLookup.ColorEntry>> brands,
               List<OfficialPreset> officialPresets) {
            this.activeBrand = activeBrand == null ? "mard" : activeBrand.toLowerCase(Locale.US);
            this.recentColorIds = recentColorIds == null ? new ArrayList<>() : new ArrayList<>(recentColorIds);
            this.brands = brands == null ? new HashMap<>() : new HashMap<>(brands);
            this.officialPresets = officialPresets == null ? new ArrayList<>() : new ArrayList<>(officialPresets);
        }
    }

    /**
     * baseBrand is lowercased so officialPresetsForBrand can compare with equals; a null baseBrand
     * throws NullPointerException here.
     */
    static final class OfficialPreset {
        final String id;
        final String name;
        final String baseBrand;
        final List<String> colorIds;

        OfficialPreset(String id, String name, String baseBrand, List<String> colorIds) {
            this.id = id;
            this.name = name;
            this.baseBrand = baseBrand.toLowerCase(Locale.US);
            this.colorIds = colorIds == null ? new ArrayList<>() : new ArrayList<>(colorIds);
        }
    }
}
