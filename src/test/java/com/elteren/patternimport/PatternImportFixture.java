package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.privalix.app.host.AppDriver;
import com.privalix.stubs.ModelServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** What the page and the user bring to an import: a pattern image, the palette catalog and the model manifest. */
final class PatternImportFixture {

    static final int MARGIN = 12;

    private PatternImportFixture() {
    }

    /**
     * Draws a pattern: cols x rows cells of cellPx, each the reference colour of codes[row][col] (a bead code of
     * the model's palette, or "0" for an empty cell), dark grid lines, a white margin; saved as a PNG.
     */
    static File patternImage(File file, String[][] codes, int cellPx) throws IOException {
        int rows = codes.length;
        int cols = codes[0].length;
        Bitmap image = Bitmap.createBitmap(cols * cellPx + 2 * MARGIN, rows * cellPx + 2 * MARGIN,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                paint.setColor(Color.parseColor(ModelServer.REFERENCE_COLOURS.get(codes[r][c])));
                canvas.drawRect(MARGIN + c * cellPx, MARGIN + r * cellPx, MARGIN + (c + 1) * cellPx,
                        MARGIN + (r + 1) * cellPx, paint);
            }
        }
        paint.setColor(Color.BLACK);
        for (int i = 0; i <= cols; i++) {
            canvas.drawRect(MARGIN + i * cellPx - 1, MARGIN, MARGIN + i * cellPx + 1, MARGIN + rows * cellPx, paint);
        }
        for (int i = 0; i <= rows; i++) {
            canvas.drawRect(MARGIN, MARGIN + i * cellPx - 1, MARGIN + cols * cellPx, MARGIN + i * cellPx + 1, paint);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** startImport's options as the page gives them: the "mard" catalog of the model's beads (ids 100...). */
    static JSONObject importOptions() throws Exception {
        ModelServer.start();
        JSONArray colours = new JSONArray();
        int id = 100;
        for (Map.Entry<String, String> bead : new TreeMap<>(ModelServer.REFERENCE_COLOURS).entrySet()) {
            if (!bead.getKey().equals("0")) {
                colours.put(new JSONObject().put("id", String.valueOf(id++)).put("code", bead.getKey())
                        .put("hex", bead.getValue()));
            }
        }
        return new JSONObject()
                .put("paletteCatalog", new JSONObject().put("activeBrand", "mard")
                        .put("brands", new JSONObject().put("mard", colours)))
                .put("defaultBrand", "mard")
                .put("modelManifest", new JSONObject().put("version", "1.0.0")
                        .put("wasm_br_hash", "0123456789abcdef0123")
                        .put("android_tflite_enc_sha256", ModelServer.encSha256()));
    }

    /** The palette id that importOptions gives a bead code. */
    static String paletteId(String code) {
        int id = 100;
        for (String bead : new TreeMap<>(ModelServer.REFERENCE_COLOURS).keySet()) {
            if (bead.equals(code)) {
                return String.valueOf(id);
            }
            if (!bead.equals("0")) {
                id++;
            }
        }
        throw new IllegalArgumentException(code);
    }

    /** Calls startImport and picks the image in the photo picker it opens; returns the call's callbackId. */
    static String startImport(AppDriver app, JSONObject options, File image) throws JSONException {
        String callbackId = app.post("PatternImport", "startImport", options);
        app.waitFor(500);
        app.pick(image);
        app.waitFor(3000);
        return callbackId;
    }
}
