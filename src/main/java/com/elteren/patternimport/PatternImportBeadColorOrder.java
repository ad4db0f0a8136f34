/*
 * Orders bead color codes by letter prefix and then by the number that follows, rather than plain
 * string order, so A2 sorts before A10.
 */
package com.elteren.patternimport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PatternImportBeadColorOrder {
    /**
     * Matches letters, then optional dashes, underscores or spaces, then digits. For example, a-12
     * parses as prefix A and number 12.
     */
    private static final Pattern CODE = Pattern.compile("^([A-Z]+)[-_ ]*(\\d+)$", Pattern.CASE_INSENSITIVE);

    private PatternImportBeadColorOrder() {}

    static int compare(final String a, final String b) {
        Parsed left = parse(a);
        Parsed right = parse(b);
        int prefix = left.prefix.compareToIgnoreCase(right.prefix);
        if (prefix != 0) return prefix;
        if (left.hasNumber && right.hasNumber) return Integer.compare(left.number, right.number);
        // With the same prefix and only one side numbered, the numbered code sorts first, so A1
        // comes before A.
        if (left.hasNumber != right.hasNumber) return left.hasNumber ? -1 : 1;
        return 0;
    }

    private static Parsed parse(final String raw) {
        // Null becomes empty. A value that does not match keeps the whole upper-cased string as
        // prefix with no number.
        String value = raw == null ? "" : raw.trim().toUpperCase();
        Matcher match = CODE.matcher(value);
        if (!match.matches()) return new Parsed(value, 0, false);
        // Digits beyond int range make Integer.parseInt throw NumberFormatException.
        return new Parsed(match.group(1), Integer.parseInt(match.group(2)), true);
    }

    private static final class Parsed {
        final String prefix;
        final int number;
        final boolean hasNumber;

        Parsed(final String prefix, final int number, final boolean hasNumber) {
            this.prefix = prefix;
            this.number = number;
            this.hasNumber = hasNumber;
        }
    }
}
