/*
 * Creates draft ids from the local time to the second plus a random number in 1000–9999, and
 * default names from the local date and minute.
 */
package com.elteren.patternimport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class PatternImportProjectId {
    static String generate() {
        return "draft-" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())
                + "-" + ((int) (Math.random() * 9000) + 1000);
    }

    static String defaultName() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }
}
