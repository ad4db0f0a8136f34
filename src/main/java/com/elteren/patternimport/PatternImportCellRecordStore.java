/*
 * Persists per-cell recognition records as JSON lines in the session work directory and reads them
 * all back. The constructor makes sure the session directory and the file exist, then opens one
 * UTF-8 writer in append mode, so lines from earlier runs stay and new batches go at the end.
 * append writes one JSON object per record and flushes once per batch; loadAll reads through its
 * own stream. close releases the writer and should be the last call on the store.
 */
package com.elteren.patternimport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逐单元格 CNN 中间记录的追加写 JSONL 存储。
 * 每次 append() 写入一批记录；loadAll() 一次性读回全部记录。
 */
class PatternImportCellRecordStore {
    /**
     * Shared by the writer and loadAll; always recognition_cells.jsonl inside the session
     * directory.
     */
    private final File file;
    private final BufferedWriter writer;

    PatternImportCellRecordStore(PatternImportWorkDirectory workDirectory) throws Exception {
        workDirectory.ensureSessionReady();
        this.file = workDirectory.sessionFile("recognition_cells.jsonl");
        // sessionFile can yield null; that, or a failed create, is reported as store_unavailable.
        if (file == null) {
            throw new PatternImportRecognitionException("store_unavailable");
        }
        PatternImportWorkDirectory.ensureParentDir(file);
        if (!file.exists() && !file.createNewFile()) {
            throw new PatternImportRecognitionException("store_unavailable");
        }
        // The true flag opens in append mode; the writer stays open for the life of the store.
        this.writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
    }

    void append(List<PatternImportCellRecord> records) throws Exception {
        for (PatternImportCellRecord record : records) {
            writer.write(toJson(record));
            writer.newLine();
        }
        // 每批 flush 一次。
        writer.flush();
    }

    /**
     * Reads through a separate stream, so it sees only lines already flushed by append. Blank
     * lines are skipped, and one malformed line throws and ends the whole load.
     */
    List<PatternImportCellRecord> loadAll() throws Exception {
        List<PatternImportCellRecord> records = new ArrayList<>();
        if (!file.exists()) {
            return records;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                records.add(fromJson(new JSONObject(trimmed)));
            }
        }
        return records;
    }

    void close() throws Exception {
        writer.close();
    }

    /**
     * Keys here must match those fromJson reads; confidence is written as a float and comes back
     * through getDouble and a cast.
     */
    private static String toJson(PatternImportCellRecord record) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("row", record.row);
        obj.put("col", record.col);
        obj.put("confidence", record.confidence);
        obj.put("stage", record.stage);
        obj.put("currentColorId", record.currentColorId);
        obj.put("originalColorId", record.originalColorId);
        obj.put("top", predictionsToJson(record.top));
        return obj.toString();
    }

    /**
     * Every key is required: a missing one makes getInt, getString or getJSONArray throw.
     */
    private static PatternImportCellRecord fromJson(JSONObject obj) throws Exception {
        return new PatternImportCellRecord(
                obj.getInt("row"),
                obj.getInt("col"),
                (float) obj.getDouble("confidence"),
                obj.getInt("stage"),
                obj.getString("currentColorId"),
                obj.getString("originalColorId"),
                predictionsFromJson(obj.getJSONArray("top")));
    }

    private static JSONArray predictionsToJson(List<PatternImportCnnPrediction> predictions) throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (PatternImportCnnPrediction prediction : predictions) {
            JSONObject item = new JSONObject();
            item.put("classId", prediction.classId);
            item.put("prob", prediction.prob);
            jsonArray.put(item);
        }
        return jsonArray;
    }

    private static List<PatternImportCnnPrediction> predictionsFromJson(JSONArray jsonArray) throws Exception {
        // Keeps the stored order, so the first prediction written stays first.
        List<PatternImportCnnPrediction> predictions = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            predictions.add(new PatternImportCnnPrediction(
                    item.getString("classId"),
                    (float) item.getDouble("prob")));
        }
        return predictions;
    }
}
