/*
 * Resolves app data files by joining a file name onto the context's internal files directory from
 * getFilesDir.
 */
package com.elteren.patternimport;

import android.content.Context;

import java.io.File;

class PatternImportAppData {
    static File dataRoot(Context context) {
        return context.getFilesDir();
    }

    static File file(Context context, String fileName) {
        return new File(dataRoot(context), fileName);
    }
}
