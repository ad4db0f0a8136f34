/*
 * Builds one JSON log record per line with a UTC millisecond timestamp, level, tag and a
 * byte-capped message. Source and ctx are added only when non-empty. If building the JSONObject
 * throws, a hand-concatenated record with the same first four fields is returned instead.
 */
package com.elteren.applog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** 单条 NDJSON + message 尾部截断。 */
final class OmbLogNdjson {
  private static final SimpleDateFormat ISO_UTC =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

  static {
    // Pins the output to UTC so the literal 'Z' suffix holds whatever the device time zone is.
    ISO_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private OmbLogNdjson() {}

  static String formatLine(
      String level, String tag, String message, String source, JSONObject ctx) {
    try {
      JSONObject o = new JSONObject();
      o.put("ts", nowIso());
      o.put("level", level);
      o.put("tag", tag);
      o.put("msg", truncateMessage(message));
      if (source != null && !source.isEmpty()) {
        o.put("source", source);
      }
      if (ctx != null && ctx.length() > 0) {
        o.put("ctx", ctx);
      }
      return o.toString();
    } catch (Exception e) {
      return fallbackLine(level, tag, message);
    }
  }

  private static String fallbackLine(String level, String tag, String message) {
    return "{\"ts\":\""
        + nowIso()
        + "\",\"level\":\""
        + level
        + "\",\"tag\":\""
        + tag
        + "\",\"msg\":\""
        + truncateMessage(message)
        + "\"}";
  }

  private static String nowIso() {
    return ISO_UTC.format(new Date());
  }

  static String truncateMessage(String message) {
    if (message == null) return "";
    byte[] utf8 = message.getBytes(StandardCharsets.UTF_8);
    if (utf8.length <= AppLogConfig.MAX_MESSAGE_BYTES) return message;
    String suffix = "[truncated]";
    // 14 bytes are reserved, though the suffix is 11 ASCII bytes. An ASCII message of 5,000 bytes
    // keeps its first 4,082 bytes, which gives 4,093 with the suffix, within the 4,096 cap.
    int maxPayload = AppLogConfig.MAX_MESSAGE_BYTES - 14;
    return new String(utf8, 0, Math.max(0, maxPayload), StandardCharsets.UTF_8) + suffix;
  }
}
