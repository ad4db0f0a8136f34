/*
 * Holds the mutable state of one pattern-import session in package-visible fields that callers
 * read directly. beginImageSession starts a session from a picked image, reusing or generating a
 * project id and naming a scratch file in the cache directory. restoreDraftSession instead fills
 * every field from a loaded draft and marks it as already written. saveDraft writes the CNN
 * results and then the draft and records the result. rollbackDraftIfNeeded undoes a written draft,
 * and clear drops the session identity and the ingest cache.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.List;

/** Owns session-scoped import draft state: project id, scratch file, draft writes, ref-image cache. */
class PatternImportSessionCoordinator {
    File imageFile;
    String projectId;
    int cols;
    int rows;
    RectF selection = new RectF();
    int imageWidth;
    int imageHeight;
    /**
     * Defaults used until a session sets palette and threshold.
     */
    String paletteKey = "mard";
    double confidenceThreshold = 0.1;
    String sourceFileName;
    boolean draftWritten;
    PatternImportDraftWriteResult draftResult;
    PatternImportXhsDeferredCharge deferredXhsImport;
    /**
     * Shared by every saveDraft call in a session; seeded on restore and emptied by clear.
     */
    private final PatternImportRefAssets.IngestCache refIngestCache =
            new PatternImportRefAssets.IngestCache();

    void beginImageSession(
            Context context,
            Uri uri,
            int imageWidth,
            int imageHeight,
            String paletteKey,
            double confidenceThreshold,
            String sourceFileName) {
        // Passing null makes the eight-argument form generate a new project id.
        beginImageSession(context, uri, imageWidth, imageHeight, paletteKey, confidenceThreshold, sourceFileName, null);
    }

    void beginImageSession(
            Context context,
            Uri uri,
            int imageWidth,
            int imageHeight,
            String paletteKey,
            double confidenceThreshold,
            String sourceFileName,
            String existingProjectId) {
        projectId = existingProjectId != null ? existingProjectId : PatternImportProjectId.generate();
        // Only the path is set here; nothing is written to the file by this method.
        imageFile = new File(context.getCacheDir(), "pattern-import-" + projectId + ".img");
        this.paletteKey = paletteKey;
        this.confidenceThreshold = confidenceThreshold;
        this.sourceFileName = sourceFileName;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // A new session starts as unwritten, while cols, rows, selection and deferredXhsImport
        // keep whatever they held before.
        draftWritten = false;
        draftResult = null;
    }

    void restoreDraftSession(Context context, PatternImportLoadedDraft draft) {
        projectId = draft.projectId;
        imageFile = draft.imageFile;
        cols = draft.cols;
        rows = draft.rows;
        // Assignment shares the draft's RectF object rather than copying it.
        selection = draft.selection;
        imageWidth = draft.imageWidth;
        imageHeight = draft.imageHeight;
        paletteKey = draft.paletteKey;
        confidenceThreshold = draft.confidenceThreshold;
        sourceFileName = draft.sourceFileName;
        // A restored draft counts as already written, so rollbackDraftIfNeeded will roll it back.
        // Its path comes from the sanitized id; "a/b" maps to
        // "privalix_projects/drafts/a_b/a_b.json".
        draftWritten = true;
        draftResult = new PatternImportDraftWriteResult(
                draft.projectId,
                "privalix_projects/drafts/" + safeStemForSession(draft.projectId)
                        + "/" + safeStemForSession(draft.projectId) + ".json");
        // Seeds the cache from the restored image so later draft writes can reuse it.
        PatternImportRefAssets.seedIngestCache(context, draft.imageFile, refIngestCache);
        deferredXhsImport = draft.deferredXhsImport;
    }

    private static String safeStemForSession(String projectId) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; an id that is empty gives "draft".
        String v = projectId.replaceAll("[^A-Za-z0-9._-]", "_");
        return v.isEmpty() ? "draft" : v;
    }

    void updateGrid(int cols, int rows, RectF selection) {
        this.cols = cols;
        this.rows = rows;
        // Stores the caller's RectF reference as given.
        this.selection = selection;
    }

    PatternImportDraftWriteResult saveDraft(
            Context context,
            List<List<String>> finalGrid,
            List<PatternImportCellRecord> origin,
            boolean postponed,
            boolean hasDensityInitialFill,
            List<PatternImportCustomLegendEntry> customEntries,
            PatternImportLegendDeferredCharge deferredCharge,
            boolean includeTop) throws Exception {
        // CNN results are written first; if this throws, the draft writer is never called and
        // draftWritten is unchanged.
        PatternImportCnnResultsIO.write(context, projectId, cols, rows, origin, includeTop);
        PatternImportDraftWriteResult result = PatternImportDraftWriter.write(
                context,
                PatternImportDraftBuilder.buildState(
                        projectId,
                        "bfimg://pending",
                        cols,
                        rows,
                        selection,
                        imageWidth,
                        imageHeight,
                        finalGrid,
                        paletteKey,
                        confidenceThreshold,
                        postponed,
                        sourceFileName,
                        hasDensityInitialFill,
                        customEntries,
                        deferredCharge,
                        deferredXhsImport),
                projectId,
                imageFile,
                sourceFileName,
                refIngestCache);
        // The result and the written flag are recorded only after both writes succeed.
        draftResult = result;
        draftWritten = true;
        return result;
    }

    void rollbackDraftIfNeeded(Context context) {
        // Does nothing when no draft was written or there is no id, and resets the flags so a
        // second call is also a no-op.
        if (draftWritten && projectId != null) {
            PatternImportDraftWriter.rollback(context, projectId);
            draftWritten = false;
            draftResult = null;
        }
    }

    void clear() {
        // Grid size, selection, image size, palette and threshold are left as they are.
        projectId = null;
        imageFile = null;
        draftWritten = false;
        draftResult = null;
        deferredXhsImport = null;
        refIngestCache.clear();
    }
}
