/*
 * Shared names and numbers for draft storage. These are the drafts directory under app data, two
 * special project ids, version numbers for the refine draft and preview manifest, preview strip
 * limits, and the file names of the preview cache, CNN results and legend crop outputs.
 */
package com.elteren.patternimport;

class PatternImportDraftConstants {
    /** Draft project dir: privalix_projects/drafts/{id}/{id}.json */
    static final String DRAFTS_SUB = "privalix_projects/drafts";
    static final String EMPTY_ID = "0";
    static final String PENDING_ID = "-1";
    /** Stored in the draft as refineDraftVersion. */
    static final int REFINE_DRAFT_VERSION = 2;
    static final int REFINE_PREVIEW_MANIFEST_VERSION = 1;
    /** Rows per strip in selection preview cache (1–64). */
    static final int REFINE_PREVIEW_STRIP_ROWS_MIN = 1;
    static final int REFINE_PREVIEW_STRIP_ROWS_MAX = 64;
    /**
     * The default of 10 lies within the 1–64 bounds above.
     */
    static final int REFINE_PREVIEW_STRIP_ROWS_DEFAULT = 10;
    static final int REFINE_PREVIEW_TARGET_SIZE = 40;
    static final String REFINE_SELECTION_PREVIEW_DIR_NAME = "refine_selection_preview";
    static final String REFINE_SELECTION_PREVIEW_FILE_NAME = "refine_selection_preview.jpg";
    static final String REFINE_SELECTION_PREVIEW_MANIFEST_FILE_NAME = "manifest.json";
    static final String REFINE_SELECTION_PREVIEW_STRIP_PREFIX = "strip_";
    static final String CNN_RESULTS_FILE_NAME = "pattern_import_cnn.json";
    /** CNN debug dump. */
    static final String CNN_DEBUG_RESULTS_FILE_NAME = "pattern_import_cnn_debug.json";
    static final String LEGEND_CROP_LOCAL_FILE_NAME = "legend_crop_local.json";
    static final String LEGEND_CROP_OVERLAY_FILE_NAME = "legend_crop_overlay.png";
}
