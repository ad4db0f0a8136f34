/*
 * Posts a base64 full image as JSON to a legend-analysis endpoint on a background thread and turns
 * the returned "result" array into legend entries. requestLegend throws on a non-2xx status, an
 * "error" field or an empty list, and analyze catches any exception and passes its message to the
 * callback instead. Each item's code is resolved against the session palette for paletteKey; when
 * nothing matches, the raw code is used as both id and code, with a fixed grey hex.
 */
package com.elteren.patternimport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PatternImportLegendAnalysisClient {
    static final int ANALYSIS_COST = 1;

    private static final String API_BASE = "https://api.patternservice.example";

    interface Callback {
        void onResult(List<PatternImportCustomLegendEntry> entries, String error);
    }

    private PatternImportLegendAnalysisClient() {}

    /**
     * Runs on a new background thread, and the callback fires on that thread. Exactly one of
     * entries or error is non-null. paletteKey serves as the session id for palette
     * lookup.
     */
    static void analyze(String base64FullImage, String paletteKey, Callback callback) {
        new Thread(() -> {
            List<PatternImportCustomLegendEntry> result;
            try {
                result = requestLegend(base64FullImage, paletteKey);
            } catch (Exception e) {
                // An exception without a message still yields a non-null error string, which keeps
                // the one-of-two contract of the callback.
                callback.onResult(null, e.getMessage() != null ? e.getMessage() : "legend analysis failed");
                return;
            }
            callback.onResult(result, null);
        }).start();
    }

    private static List<PatternImportCustomLegendEntry> requestLegend(String base64FullImage, String paletteKey) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                System.getProperty("privalix.patternServiceBase", API_BASE) + "/api/ai/analyze-legend").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(30000);
        // The connect limit is 30 s and the read limit is 90 s; a timeout throws, and analyze
        // reports it as an error.
        conn.setReadTimeout(90000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        JSONObject body = new JSONObject();
        // Only the image goes in the body, and paletteKey is used solely for resolving codes
        // locally.
        body.put("image", base64FullImage);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(payload);
        }

        int code = conn.getResponseCode();
        // Status 400 and above reads the error stream, which may be null and then gives "", so the
        // thrown message can be just "HTTP 500: ".
        String text = readBody(conn, code >= 400);
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("HTTP " + code + ": " + text);
        }
        JSONObject json = new JSONObject(text);
        if (json.has("error")) {
            throw new IllegalStateException(json.optString("error", "legend analysis failed"));
        }
        JSONArray arr = json.optJSONArray("result");
        // A missing "result" key, a value that is not an array, or an empty array all end up here.
        if (arr == null || arr.length() == 0) {
            throw new IllegalStateException("empty legend result");
        }
        List<PatternImportCustomLegendEntry> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            PatternImportCustomLegendEntry entry = mapItem(arr.optJSONObject(i), paletteKey);
            // Entries that are not objects or have a blank code are dropped, so a non-empty array
            // can still end in the empty-result error below.
            if (entry != null) out.add(entry);
        }
        if (out.isEmpty()) {
            throw new IllegalStateException("empty legend result");
        }
        return out;
    }

    private static String readBody(HttpURLConnection conn, boolean error) throws Exception {
        InputStream in = error ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)
        )) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    private static PatternImportCustomLegendEntry mapItem(JSONObject item, String paletteKey) {
        if (item == null) return null;
        String rawCode = item.optString("code", "").trim();
        if (rawCode.isEmpty()) return null;
        // suggestedCount takes precedence, then count, then 0 when neither is an int.
        int count = item.optInt("suggestedCount", item.optInt("count", 0));
        PatternImportPaletteLookup.ColorEntry color = resolvePaletteColor(rawCode, paletteKey);
        return new PatternImportCustomLegendEntry(
                color != null ? color.id : rawCode,
                color != null ? color.code : rawCode,
                color != null ? color.hex : "#E2E8F0",
                count
        );
    }

    private static PatternImportPaletteLookup.ColorEntry resolvePaletteColor(String rawCode, String paletteKey) {
        return PatternImportPaletteLookup.resolveSessionColor(rawCode, paletteKey);
    }
}
