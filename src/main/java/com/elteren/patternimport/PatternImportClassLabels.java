/*
 * Loads the ordered class-id list from the pattern_import_classes.json asset once, at
 * construction, and maps CNN output indices to those ids. Index i names classes[i]; an index
 * outside the list yields a synthetic "ID_<index>" id instead of failing. isEmptyClassId
 * recognises the blank class in several spellings.
 */
package com.elteren.patternimport;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 从 assets 加载 CNN 输出索引对应的类别 ID 列表。 */
class PatternImportClassLabels {
    private final List<String> classes;

    PatternImportClassLabels(Context context) throws Exception {
        this.classes = load(context);
    }

    /**
     * For a 10-entry list, index 12 gives "ID_12" and -1 gives "ID_-1".
     */
    String classIdFor(int index) {
        if (index >= 0 && index < classes.size()) {
            return classes.get(index);
        }
        return "ID_" + index;
    }

    /**
     * Null counts as empty. An "ID_" prefix is stripped, then the rest is trimmed and lowercased,
     * so "ID_0", " Empty " and "class_0" all match.
     */
    static boolean isEmptyClassId(String classId) {
        if (classId == null) {
            return true;
        }
        String raw = classId.startsWith("ID_") ? classId.substring(3) : classId;
        String lower = raw.trim().toLowerCase();
        return lower.equals("0") || lower.equals("class_0") || lower.equals("empty")
                || lower.equals("(empty)");
    }

    private static List<String> load(Context context) throws Exception {
        try (InputStream inputStream = context.getAssets().open("pattern_import_classes.json")) {
            String text = new String(readAll(inputStream), StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(text);
            JSONArray jsonArray = obj.getJSONArray("classes");
            List<String> out = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                out.add(jsonArray.getString(i));
            }
            return out;
        }
    }

    private static byte[] readAll(InputStream inputStream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        // read returns -1 only at end of stream, so the loop copies every chunk until then.
        while ((n = inputStream.read(tmp)) >= 0) {
            buffer.write(tmp, 0, n);
        }
        return buffer.toByteArray();
    }
}
