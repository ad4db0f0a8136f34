/*
 * Filters color entries by search text and splits them into display sections. filter keeps entries
 * whose code or id contains the lowercased query. sections buckets entries by groupKey, orders the
 * buckets with compareGroupKeys (letter prefixes alphabetically, then hundred-wide numeric
 * ranges), and sorts each bucket with PatternImportBeadColorOrder. Nothing is kept between calls.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PatternImportPaletteGrouping {

    private PatternImportPaletteGrouping() {
    }

    /**
     * A null or blank query returns the same list instance, not a copy. Otherwise matching is a
     * substring test on the lowercased code and id, so "a1" matches code "A12".
     */
    static List<PatternImportPaletteLookup.ColorEntry> filter(List<PatternImportPaletteLookup.ColorEntry> colors,
                                                              String query) {
        final String trimmed = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (trimmed.isEmpty()) {
            return colors;
        }
        final List<PatternImportPaletteLookup.ColorEntry> filtered = new ArrayList<>();
        for (PatternImportPaletteLookup.ColorEntry entry : colors) {
            if (entry.code.toLowerCase(Locale.US).contains(trimmed)
                || entry.id.toLowerCase(Locale.US).contains(trimmed)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    /**
     * The key is an uppercase letter prefix such as "A", a range such as "100-199", or "Other".
     */
    static final class Section {
        final String key;
        final List<PatternImportPaletteLookup.ColorEntry> colors;

        Section(String key, List<PatternImportPaletteLookup.ColorEntry> colors) {
            this.key = key;
            this.colors = colors;
        }
    }

    static List<Section> sections(List<PatternImportPaletteLookup.ColorEntry> colors) {
        // A HashMap is used, so section order comes only from the sort that follows.
        final Map<String, List<PatternImportPaletteLookup.ColorEntry>> groups = new HashMap<>();
        for (PatternImportPaletteLookup.ColorEntry entry : colors) {
            final String key = groupKey(entry.code);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            groups.get(key).add(entry);
        }
        final List<String> keys = new ArrayList<>(groups.keySet());
        keys.sort(PatternImportPaletteGrouping::compareGroupKeys);
        final List<Section> sections = new ArrayList<>();
        for (String key : keys) {
            final List<PatternImportPaletteLookup.ColorEntry> items = new ArrayList<>(groups.get(key));
            Collections.sort(items, (a, b) -> PatternImportBeadColorOrder.compare(a.code, b.code));
            sections.add(new Section(key, items));
        }
        return sections;
    }

    private static final Pattern ALPHA_PREFIX = Pattern.compile("^([A-Za-z]+)");

    /**
     * Examples: "a12" gives "A", "123" gives "100-199", "5" gives "0-99", and "#" gives "Other".
     * All digits anywhere in the code are joined, so "12B3" becomes 123. A digit string too large
     * for int makes parseInt throw.
     */
    private static String groupKey(String code) {
        if (code == null) {
            return "Other";
        }
        final String trimmed = code.trim();
        final Matcher alphaMatcher = ALPHA_PREFIX.matcher(trimmed);
        if (alphaMatcher.find()) {
            return alphaMatcher.group(1).toUpperCase(Locale.US);
        }
        final String digits = trimmed.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return "Other";
        }
        final int number = Integer.parseInt(digits);
        final int bucketStart = (number / 100) * 100;
        return bucketStart + "-" + (bucketStart + 99);
    }

    /**
     * Letter keys sort with String.compareTo and come before numeric ranges. "Other" also starts
     * with a letter, so it falls among them: after "O" and before "P".
     */
    private static int compareGroupKeys(String a, String b) {
        final boolean aAlpha = !a.isEmpty() && Character.isLetter(a.charAt(0));
        final boolean bAlpha = !b.isEmpty() && Character.isLetter(b.charAt(0));
        if (aAlpha && bAlpha) {
            return a.compareTo(b);
        }
        if (!aAlpha && !bAlpha) {
            return Integer.compare(parseRangeStart(a), parseRangeStart(b));
        }
        return aAlpha ? -1 : 1;
    }

    /**
     * Returns 0 when there is no dash after the first character or the part before it is not a
     * number.
     */
    private static int parseRangeStart(String key) {
        final int dash = key.indexOf('-');
        if (dash <= 0) {
            return 0;
        }
        try {
            return Integer.parseInt(key.substring(0, dash));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
