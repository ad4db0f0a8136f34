/*
 * Canonicalises color codes by trimming, uppercasing and dropping leading zeros from their numeric
 * part. It also builds the set of spellings under which a code can be looked up.
 */
package com.elteren.patternimport;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PatternImportColorCodeNormalize {

    /**
     * Needs at least one leading zero plus at least one further digit, so "0042" gives "42" and
     * "000" gives "0", while a lone "0" is left as is.
     */
    private static final Pattern PURE_NUMBER = Pattern.compile("^0+(\\d+)$");
    /**
     * Letters followed by zero-padded digits, so "B05" becomes "B5"; "A0" does not match and stays
     * unchanged.
     */
    private static final Pattern LETTER_NUMBER = Pattern.compile("^([A-Z]+)0+(\\d+)$");

    private PatternImportColorCodeNormalize() {
    }

    static String normalize(String code) {
        if (code == null) {
            return "";
        }
        String uppercase = code.trim().toUpperCase(Locale.ROOT);
        if (uppercase.isEmpty()) {
            return "";
        }
        Matcher pureNumber = PURE_NUMBER.matcher(uppercase);
        if (pureNumber.matches()) {
            return pureNumber.group(1);
        }
        Matcher letterNumber = LETTER_NUMBER.matcher(uppercase);
        if (letterNumber.matches()) {
            return letterNumber.group(1) + letterNumber.group(2);
        }
        return uppercase;
    }

    /**
     * Collects the trimmed code, its lowercase, the normalized form and that form's lowercase. "
     * Ab010 " gives "Ab010", "ab010", "AB10" and "ab10", and null or blank input gives an empty
     * set.
     */
    static Set<String> aliasKeys(String code) {
        Set<String> out = new HashSet<>();
        if (code == null) {
            return out;
        }
        String trimmed = code.trim();
        if (trimmed.isEmpty()) {
            return out;
        }
        out.add(trimmed);
        out.add(trimmed.toLowerCase(Locale.ROOT));
        String normalized = normalize(trimmed);
        if (!normalized.isEmpty()) {
            out.add(normalized);
            out.add(normalized.toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
