/*
 * Stores a grid size and a tier in the "pattern_import" SharedPreferences. load and save work on
 * all three values together, while loadTier and saveTier touch only the tier key, which is shared
 * with the grid entry. Values outside cols and rows 1..1000 or tier 0..100 are dropped on save and
 * read back as null on load. resolveTier picks the tier from the full entry first, then from the
 * tier key alone, then from the given default.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.SharedPreferences;

/** 半自动收集停落档与网格持久化。 */
final class PatternImportSemiAutoFlowPrefs {
    private static final String PREFS_NAME = "pattern_import";
    private static final String COLS_KEY = "semi_auto_flow_cols";
    private static final String ROWS_KEY = "semi_auto_flow_rows";
    private static final String TIER_KEY = "semi_auto_flow_tier";

    private PatternImportSemiAutoFlowPrefs() { }

    static final class Saved {
        final int cols;
        final int rows;
        final int tier;

        Saved(int cols, int rows, int tier) {
            this.cols = cols;
            this.rows = rows;
            this.tier = tier;
        }
    }

    static Saved load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If any key is missing this returns null, so a tier stored alone by saveTier is not
        // enough for load.
        if (!prefs.contains(COLS_KEY) || !prefs.contains(ROWS_KEY) || !prefs.contains(TIER_KEY)) {
            return null;
        }
        int cols = prefs.getInt(COLS_KEY, -1);
        int rows = prefs.getInt(ROWS_KEY, -1);
        int tier = prefs.getInt(TIER_KEY, -1);
        // A stored value that is out of range, including the -1 default, yields null rather than a
        // clamped value.
        if (cols < 1 || cols > 1000 || rows < 1 || rows > 1000
                || tier < 0
                || tier > 100) {
            return null;
        }
        return new Saved(cols, rows, tier);
    }

    static void save(Context context, int cols, int rows, int tier) {
        // Out-of-range input is silently ignored and earlier stored values remain.
        if (cols < 1 || cols > 1000 || rows < 1 || rows > 1000
                || tier < 0
                || tier > 100) {
            return;
        }
        // apply writes asynchronously, but later reads from the same SharedPreferences object
        // already see the new values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(COLS_KEY, cols)
                .putInt(ROWS_KEY, rows)
                .putInt(TIER_KEY, tier)
                .apply();
    }

    static Integer loadTier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(TIER_KEY)) {
            return null;
        }
        int tier = prefs.getInt(TIER_KEY, -1);
        if (tier < 0 || tier > 100) {
            return null;
        }
        return tier;
    }

    static void saveTier(Context context, int tier) {
        if (tier < 0 || tier > 100) {
            return;
        }
        // Overwrites the same key that save writes, so it also changes the tier that load returns
        // when a full entry exists.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(TIER_KEY, tier)
                .apply();
    }

    /** 优先网格持久化档，其次用户上次选档，最后默认。 */
    static int resolveTier(Context context, int defaultTier) {
        // If only a tier of 7 was stored with saveTier, load returns null, loadTier returns 7, and
        // 7 is the result.
        Saved saved = load(context);
        if (saved != null) {
            return saved.tier;
        }
        Integer persisted = loadTier(context);
        if (persisted != null) {
            return persisted;
        }
        return defaultTier;
    }
}
