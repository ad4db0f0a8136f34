/*
 * Sends the client's public key and requested model version as one JSON POST and parses the JSON
 * reply into an ActivateResponse holding the server key, wrapped envelope, IV and optional expiry.
 * activate opens the connection, writes the body, then hands the connection to readBody, which
 * reads the reply and always disconnects.
 */
package com.elteren.patternimport;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the on-device activation endpoint and returns the raw wrapped
 * envelope. Decryption happens in {@link PatternImportModelCrypto}.
 */
final class PatternImportModelActivateApi {
  private static final String TAG = "PatternImport";

  /**
   * Plain holder for the Base64 strings and expiry from a successful reply, later decoded by the
   * activator.
   */
  static final class ActivateResponse {
    String version;
    String serverPublicKeyB64;
    String wrappedB64;
    String ivB64;
    long expiresAtMs;
  }

  static ActivateResponse activate(String version, byte[] clientPublicKey) throws Exception {
    JSONObject body = new JSONObject();
    body.put("version", version);
    body.put("client_public_key_b64", Base64.encodeToString(clientPublicKey, Base64.NO_WRAP));
    body.put("client_ts", System.currentTimeMillis());

    // A JVM system property can replace the API base; otherwise the constant is used, so the
    // request goes to API_BASE plus "/api/ml/activate".
    String url = System.getProperty("privalix.modelApiBase", PatternImportModelConstants.API_BASE) + "/api/ml/activate";
    Log.i(TAG, "[CNN-OTA] activate POST version=" + version + " url=" + url);

    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(30_000);
    c.setReadTimeout(60_000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    byte[] req = body.toString().getBytes(StandardCharsets.UTF_8);
    try (OutputStream os = c.getOutputStream()) {
      os.write(req);
    }
    // getResponseCode sends the request and blocks for the status, which readBody needs in order
    // to choose the error stream or the normal stream.
    int status = c.getResponseCode();
    String raw = readBody(c, status);
    // Only 200 counts as success; the message carries at most the first 500 characters of the body
    // to keep logs bounded.
    if (status != 200) {
      throw new IllegalStateException(
        "activate failed status=" + status + " body=" + raw.substring(0, Math.min(500, raw.length()))
      );
    }
    JSONObject rsp = new JSONObject(raw);
    ActivateResponse out = new ActivateResponse();
    out.version = rsp.getString("version");
    out.serverPublicKeyB64 = rsp.getString("server_public_key_b64");
    out.wrappedB64 = rsp.getString("wrapped_b64");
    out.ivB64 = rsp.getString("iv_b64");
    // A missing expires_at_ms becomes 0, which the activator treats as no expiry.
    out.expiresAtMs = rsp.optLong("expires_at_ms", 0L);
    // getString already throws when the key is absent, so this catches a present but empty
    // wrapped_b64.
    if (out.wrappedB64 == null || out.wrappedB64.isEmpty()) {
      throw new IllegalStateException("activate response missing wrapped_b64");
    }
    return out;
  }

  /**
   * Reads the error stream for status 400 and above and the normal stream otherwise; lines are
   * joined without separators, which is harmless for JSON.
   */
  private static String readBody(HttpURLConnection c, int status) throws Exception {
    try (BufferedReader r = new BufferedReader(
      new InputStreamReader(
        status >= 400 ? c.getErrorStream() : c.getInputStream(),
        StandardCharsets.UTF_8
      )
    )) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        sb.append(line);
      }
      return sb.toString();
    } finally {
      c.disconnect();
    }
  }
}
