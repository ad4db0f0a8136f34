/*
 * Reads a JSON asset and wraps it as the custom local config of a MediationConfig. buildIfPresent
 * returns null when the asset cannot be opened or read, and throws IllegalStateException when its
 * text is not valid JSON.
 */
package com.elteren.gromore;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 从 APK {@code assets/site_config_5810954} 注入 MediationConfig（GroMore 平台 -> Mediation 配置）。
 *
 * <p>没有该文件时新 slot 易报 44406。
 */
final class GroMoreMediationLocalConfig {
    private static final String TAG = "GroMoreMediationLocal";

    /** APK assets/site_config_5810954 */
    private static final String ASSET_FILE = "site_config_5810954";

    private GroMoreMediationLocalConfig() {}

    /**
     * @return assets 存在时返回合并了 customLocalConfig 的 {@link MediationConfig}；否则 null
     */
    static MediationConfig buildIfPresent(Context context) {
        // An IOException from reading, not only from opening, also lands in the first catch and
        // returns null.
        try (InputStream in = context.getAssets().open(ASSET_FILE)) {
            String text = readAll(in);
            // A JSON parse error is not an IOException, so it reaches the second catch and is
            // rethrown.
            JSONObject customConfig = new JSONObject(text);
            Log.i(TAG, "loaded local mediation config asset=" + ASSET_FILE
                    + " bytes=" + text.length() + " cypher=" + customConfig.optInt("cypher", -1));
            return new MediationConfig.Builder()
                    .setCustomLocalConfig(customConfig)
                    .build();
        } catch (IOException e) {
            Log.i(TAG, "local mediation config missing asset=" + ASSET_FILE
                    + " hint=export from GroMore console if 44406 on new slots");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "local mediation config parse failed asset=" + ASSET_FILE, e);
            throw new IllegalStateException("Failed to parse " + ASSET_FILE, e);
        }
    }

    /**
     * Lines are concatenated without separators; the stream is closed here and again by the
     * caller's try-with-resources.
     */
    private static String readAll(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
