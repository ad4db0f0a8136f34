/*
 * Exposes the log sink to the web layer as the Capacitor plugin "AppLog". Each method checks its
 * call arguments, delegates to a static OmbLogSink method and resolves or rejects the call.
 * initialize, flushBootstrapLogs and readLogsForUpload catch exceptions, log them to logcat and
 * return them to JS as "AppLog.<action> failed: <message>". The other three methods have no try
 * block.
 */
package com.elteren.applog;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Capacitor AppLog 插件。
 * JS 方法名：AppLog.initialize / setFileSinkEnabled / appendLog / flushBootstrapLogs / readLogsForUpload / getStats。
 */
@CapacitorPlugin(name = "AppLog")
public class AppLogPlugin extends Plugin {
  @PluginMethod
  public void initialize(PluginCall call) {
    try {
      OmbLogSink.initialize(getContext());
      call.resolve();
    } catch (Exception e) {
      reject(call, "initialize", e);
    }
  }

  @PluginMethod
  public void setFileSinkEnabled(PluginCall call) {
    // A null here means no usable "enabled" value was sent, so the call is rejected rather than
    // given a default.
    Boolean enabled = call.getBoolean("enabled");
    if (enabled == null) {
      call.reject("AppLog.setFileSinkEnabled failed: enabled required");
      return;
    }
    OmbLogSink.setFileSinkEnabled(enabled.booleanValue());
    call.resolve();
  }

  @PluginMethod
  public void appendLog(PluginCall call) {
    String level = call.getString("level");
    String tag = call.getString("tag");
    String msg = call.getString("message");
    if (level == null || tag == null || msg == null) {
      call.reject("AppLog.appendLog failed: level, tag, message required");
      return;
    }
    // Only source and ctx are optional. source defaults to "webview", which keeps JS entries apart
    // from the "native" entries that OmbLog writes.
    String src = call.getString("source", "webview");
    JSObject ctx = call.getObject("ctx", null);
    OmbLogSink.append(level, tag, msg, src, ctx);
    call.resolve();
  }

  @PluginMethod
  public void flushBootstrapLogs(PluginCall call) {
    try {
      List<String> lines = OmbLogSink.flushBootstrap();
      JSObject ret = new JSObject();
      ret.put("lines", new JSArray(lines));
      call.resolve(ret);
    } catch (Exception e) {
      reject(call, "flushBootstrapLogs", e);
    }
  }

  @PluginMethod
  public void readLogsForUpload(PluginCall call) {
    try {
      String text = OmbLogSink.readLogsForUpload();
      JSObject ret = new JSObject();
      ret.put("text", text);
      // Size is counted in UTF-8 bytes, not chars, so non-ASCII text reports its encoded length.
      ret.put("estimatedBytes", text.getBytes(StandardCharsets.UTF_8).length);
      call.resolve(ret);
    } catch (Exception e) {
      reject(call, "readLogsForUpload", e);
    }
  }

  @PluginMethod
  public void getStats(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ringCount", OmbLogSink.getRingCount());
    ret.put("ringCapacity", AppLogConfig.RING_CAPACITY);
    ret.put("fileCount", OmbLogSink.getFileCount());
    ret.put("totalFileBytes", OmbLogSink.getTotalFileBytes());
    ret.put("fileSinkEnabled", OmbLogSink.isFileSinkEnabled());
    ret.put("bootstrapBuffered", OmbLogSink.getBootstrapCount());
    ret.put("logDirPath", OmbLogSink.getLogDirPath());
    call.resolve(ret);
  }

  /**
   * Shared failure path: logs the full exception under the common tag, then rejects with the
   * action name and the exception message.
   */
  private void reject(PluginCall call, String action, Exception e) {
    Log.e(AppLogConfig.LOG_TAG, action + " plugin failed", e);
    call.reject("AppLog." + action + " failed: " + e.getMessage(), e);
  }
}
