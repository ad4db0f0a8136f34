/*
 * Writes an import draft into app storage and can undo it. write ingests the source image through
 * the reference-asset cache and points the draft's originalImage and each "reference" layer at the
 * returned path. It keeps any cloudFolderId already recorded in the folder's meta.json, then
 * writes meta.json and afterwards the draft JSON. rollback deletes the folder again. Both methods
 * derive the same folder from safeStem(draftId).
 */
package com.elteren.patternimport;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

class PatternImportDraftWriter {

    /**
     * Writing the same draftId again reuses its folder and overwrites both JSON files. The draft
     * object is mutated in place.
     */
    static PatternImportDraftWriteResult write(
            Context context,
            org.json.JSONObject draft,
            String draftId,
            File sourceImage,
            String displayName,
            PatternImportRefAssets.IngestCache cache) throws Exception {
        String relDir = "privalix_projects/drafts/" + safeStem(draftId);
        String relPath = relDir + "/" + safeStem(draftId) + ".json";
        // The mkdirs result is ignored. If the folder cannot be created, the first writeText
        // throws.
        File dir = PatternImportAppData.file(context, relDir);
        dir.mkdirs();

        String origRel = PatternImportRefAssets.ingestFile(context, sourceImage, cache);
        draft.put("originalImage", origRel);
        // getJSONArray throws when "layers" is missing. That happens after the image is ingested
        // but before any JSON file is written.
        patchLayerRefs(draft, origRel);

        // This is read before meta.json is rewritten, so a cloud id stored by an earlier write
        // survives a rewrite whose draft has none.
        String existingCloudId = readExistingCloudFolderId(dir);
        // The draft is only filled when it lacks the key or holds JSON null. An empty string stays
        // in the draft, but buildMeta still falls back to the stored id for meta.json.
        if ((!draft.has("cloudFolderId") || draft.isNull("cloudFolderId"))
                && existingCloudId != null) {
            draft.put("cloudFolderId", existingCloudId);
        }

        org.json.JSONObject meta = buildMeta(draft, draftId, existingCloudId);
        // meta.json is written before the draft file. If the second write throws, the folder holds
        // meta without a draft, which rollback can clear.
        writeText(new File(dir, "meta.json"), meta.toString());
        writeText(PatternImportAppData.file(context, relPath), draft.toString());
        return new PatternImportDraftWriteResult(draftId, relPath);
    }

    /**
     * Returns null for a missing file, unparsable JSON, a null value or an empty string, so
     * callers treat all of these as having no id.
     */
    private static String readExistingCloudFolderId(File draftDir) {
        File metaFile = new File(draftDir, "meta.json");
        if (!metaFile.isFile()) return null;
        try {
            String json = new String(
                    java.nio.file.Files.readAllBytes(metaFile.toPath()),
                    StandardCharsets.UTF_8);
            org.json.JSONObject obj = new org.json.JSONObject(json);
            if (!obj.has("cloudFolderId") || obj.isNull("cloudFolderId")) return null;
            String id = obj.optString("cloudFolderId", "");
            return id.isEmpty() ? null : id;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void rollback(Context context, String draftId) {
        File dir = PatternImportAppData.file(
                context, "privalix_projects/drafts/" + safeStem(draftId));
        deleteRecursive(dir);
    }

    /**
     * lastModified comes from the draft if present, otherwise now, while updatedAt is always now.
     * Missing width and height become 0.
     */
    private static org.json.JSONObject buildMeta(
            org.json.JSONObject draft, String draftId, String cloudFolderId) throws Exception {
        long now = System.currentTimeMillis();
        org.json.JSONObject meta = new org.json.JSONObject();
        meta.put("id", draftId);
        meta.put("name", draft.optString("name", PatternImportProjectId.defaultName()));
        meta.put("version", draft.optString("version", "1.0.0"));
        meta.put("lastModified", draft.optLong("lastModified", now));
        meta.put("width", draft.optInt("width", 0));
        meta.put("height", draft.optInt("height", 0));
        meta.put("paletteKey", draft.optString("paletteKey", "mard"));
        meta.put("isLocal", true);
        meta.put("type", "FILE");
        meta.put("dataVersion", "0.1");
        meta.put("updatedAt", now);
        // The draft's own non-empty id wins. The previously stored id is used only when the
        // draft's id is absent, null or empty.
        String cloud = draft.has("cloudFolderId") && !draft.isNull("cloudFolderId")
                ? draft.optString("cloudFolderId", "")
                : null;
        if ((cloud == null || cloud.isEmpty()) && cloudFolderId != null && !cloudFolderId.isEmpty()) {
            cloud = cloudFolderId;
        }
        // An empty or absent id is stored as JSON null, not as "".
        meta.put("cloudFolderId", cloud == null || cloud.isEmpty() ? org.json.JSONObject.NULL : cloud);
        return meta;
    }

    private static void patchLayerRefs(org.json.JSONObject draft, String origRel) throws Exception {
        org.json.JSONArray layers = draft.getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            org.json.JSONObject layer = layers.getJSONObject(i);
            if ("reference".equals(layer.optString("type"))) {
                layer.put("data", origRel);
            }
        }
    }

    /**
     * Append is false, so an existing file is truncated and replaced.
     */
    private static void writeText(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Children are removed first because File.delete does not remove a non-empty directory. Delete
     * failures are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes "_", so "my
     * draft#1" gives "my_draft_1". An empty id gives "draft".
     */
    private static String safeStem(String id) {
        String s = id.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "draft" : s;
    }
}
