/*
 * Persists a recognition checkpoint as one JSON object in the session file
 * recognition_checkpoint.json and reads it back. save nests the selection under a selection object
 * and overwrites the whole file. load returns null when there is no file, treats version and
 * errorMessage as optional and needs every other key.
 */
package com.elteren.patternimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class PatternImportRecognitionCheckpointIO {
    static void save(PatternImportWorkDirectory workDirectory, PatternImportRecognitionCheckpoint checkpoint)
            throws Exception {
        // The session is prepared before the file is requested; a null file then becomes a
        // checkpoint_unavailable exception rather than a null write.
        workDirectory.ensureSessionReady();
        File file = workDirectory.sessionFile("recognition_checkpoint.json");
        if (file == null) {
            throw new PatternImportRecognitionException("checkpoint_unavailable");
        }
        JSONObject json = new JSONObject();
        json.put("version", checkpoint.version);
        json.put("cols", checkpoint.cols);
        json.put("rows", checkpoint.rows);
        json.put("selection", selectionJson(checkpoint));
        json.put("processedCells", checkpoint.processedCells);
        json.put("totalCells", checkpoint.totalCells);
        json.put("status", checkpoint.status);
        json.put("confidenceThreshold", checkpoint.confidenceThreshold);
        json.put("lastBatchIndex", checkpoint.lastBatchIndex);
        // When errorMessage is null, JSONObject.put removes the key, and the optString fallback in
        // load turns the missing key back into null.
        json.put("errorMessage", checkpoint.errorMessage);
        write(file, json.toString());
    }

    static PatternImportRecognitionCheckpoint load(PatternImportWorkDirectory workDirectory) throws Exception {
        File file = workDirectory.sessionFile("recognition_checkpoint.json");
        // Unlike save, load does not call ensureSessionReady; no file means no saved run, which is
        // signalled by null.
        if (file == null || !file.exists()) {
            return null;
        }
        JSONObject json = new JSONObject(read(file));
        PatternImportRecognitionCheckpoint checkpoint = new PatternImportRecognitionCheckpoint();
        checkpoint.version = json.optInt("version", 1);
        // getInt and the other get calls throw JSONException when a required key is missing or has
        // the wrong type.
        checkpoint.cols = json.getInt("cols");
        checkpoint.rows = json.getInt("rows");
        JSONObject selection = json.getJSONObject("selection");
        checkpoint.selX = (float) selection.getDouble("x");
        checkpoint.selY = (float) selection.getDouble("y");
        checkpoint.selW = (float) selection.getDouble("width");
        checkpoint.selH = (float) selection.getDouble("height");
        checkpoint.processedCells = json.getInt("processedCells");
        checkpoint.totalCells = json.getInt("totalCells");
        checkpoint.status = json.getString("status");
        checkpoint.confidenceThreshold = json.getDouble("confidenceThreshold");
        checkpoint.lastBatchIndex = json.getInt("lastBatchIndex");
        checkpoint.errorMessage = json.optString("errorMessage", null);
        return checkpoint;
    }

    private static JSONObject selectionJson(PatternImportRecognitionCheckpoint checkpoint) throws Exception {
        JSONObject json = new JSONObject();
        // Floats are widened to double; put throws for NaN or infinite values.
        json.put("x", checkpoint.selX);
        json.put("y", checkpoint.selY);
        json.put("width", checkpoint.selW);
        json.put("height", checkpoint.selH);
        return json;
    }

    private static void write(File file, String text) throws Exception {
        PatternImportWorkDirectory.ensureParentDir(file);
        // false opens the file for overwrite, so each save replaces the previous checkpoint whole.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            input.read(bytes);
        }
        // Decoded as UTF-8 to match write.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
