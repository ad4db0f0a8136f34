/*
 * Capacitor bridge that lets the web layer initialize and start the drama SDK, log users in and
 * out, open the drama screen in home or draw mode, close it, and answer custom unlock ads. load
 * registers this plugin as the unlock bridge's emitter and installs the activity tracker and crash
 * guard. start must succeed before the present methods work, since they check mStarted together
 * with the SDK's own state. The bridge sends unlock events through the emit methods as
 * onUnlockShowCustomAd and onUnlockFlowEnd, and JS replies through notifyCustomAdResult with the
 * same request id.
 */
package com.elteren.djx;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.DJXSdkConfig;
import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.model.DJXUser;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "Djx")
public class DjxPlugin extends Plugin implements DjxUnlockBridge.Emitter {

  private static final String TAG = "DjxPlugin";

  /**
   * Set only by the start callback and reset to false at each new start attempt, so a failed
   * restart leaves isDjxReady false.
   */
  private volatile boolean mStarted = false;

  @Override
  public void load() {
    DjxUnlockBridge.setEmitter(this);
    // 全局登记抽屏页生命周期
    DjxActivityTracker.install((Application) getContext().getApplicationContext());
    // 安装崩溃兜底
    DjxCrashGuard.install();
  }

  @PluginMethod
  public void initialize(PluginCall call) {
    // Boolean.TRUE.equals treats a null value as false.
    boolean debug = Boolean.TRUE.equals(call.getBoolean("debug", false));
    try {
      DJXSdkConfig config = new DJXSdkConfig.Builder().debug(debug).build();
      DJXSdk.init(getContext().getApplicationContext(), "SDK_Setting_YOUR_APP_ID.json", config);
      call.resolve();
    } catch (Throwable t) {
      Log.e(TAG, "initialize failed", t);
      call.reject("DJX init failed: " + t.getMessage());
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    // If the SDK is already ready, success is reported at once, without calling the SDK again or
    // emitting onStart.
    if (isDjxReady()) {
      JSObject ret = new JSObject();
      ret.put("success", true);
      call.resolve(ret);
      return;
    }
    mStarted = false;
    try {
      DJXSdk.StartListener listener = new DJXSdk.StartListener() {
        @Override
        public void onStartComplete(boolean ok, String msg, DJXError err) {
          // The result is both broadcast as an onStart event and returned to the call; each
          // carries the message only when one is given.
          mStarted = ok;
          JSObject result = new JSObject();
          result.put("success", ok);
          if (msg != null) result.put("message", msg);
          notifyListeners("onStart", result);

          JSObject ret = new JSObject();
          ret.put("success", ok);
          if (msg != null) ret.put("message", msg);
          call.resolve(ret);
        }
      };
      DJXSdk.start(listener);
    } catch (Throwable t) {
      Log.e(TAG, "start failed", t);
      call.reject("DJX start failed: " + t.getMessage());
    }
  }

  @PluginMethod
  public void login(PluginCall call) {
    String ouid = call.getString("ouid");
    String timestamp = call.getString("timestamp");
    String nonce = call.getString("nonce");
    String sign = call.getString("sign");
    // All four values are required, and a missing one rejects the call before the SDK is touched.
    if (ouid == null || timestamp == null || nonce == null || sign == null) {
      call.reject("Missing login params");
      return;
    }
    // The values are joined in the order nonce, ouid, timestamp, sign.
    String query = "nonce=" + nonce
        + "&ouid=" + ouid
        + "&timestamp=" + timestamp
        + "&sign=" + sign;
    try {
      // The call resolves right after the login is handed off; the SDK's own result only reaches
      // NoopUserCallback, so JS sees a failure only when this line throws.
      DJXSdk.service().login(query, new NoopUserCallback());
      call.resolve();
    } catch (Throwable t) {
      Log.e(TAG, "login failed", t);
      call.reject("DJX login failed: " + t.getMessage());
    }
  }

  @PluginMethod
  public void logout(PluginCall call) {
    try {
      DJXSdk.service().logout(new NoopUserCallback());
      call.resolve();
    } catch (Throwable t) {
      Log.e(TAG, "logout failed", t);
      call.reject("DJX logout failed: " + t.getMessage());
    }
  }

  @PluginMethod
  public void setUnlockUid(PluginCall call) {
    // A missing or unreadable uid becomes 0 and is still passed to the bridge, unlike the
    // activity, which ignores uid 0.
    long uid = readLongParam(call, "uid", 0L);
    DjxUnlockBridge.setUnlockUid(getContext(), uid);
    Log.i(TAG, "setUnlockUid from JS uid=" + uid);
    call.resolve();
  }

  @PluginMethod
  public void presentDramaHome(PluginCall call) {
    if (!isDjxReady()) {
      call.reject("DJX not started");
      return;
    }
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("No foreground activity");
      return;
    }
    Intent intent = new Intent(activity, DjxDramaActivity.class);
    intent.putExtra(DjxDramaActivity.EXTRA_MODE, DjxDramaActivity.MODE_HOME);
    // Omitted counts fall back to 10 free and 5 locked episodes.
    intent.putExtra(DjxDramaActivity.EXTRA_FREE_SET, valueOrDefault(call.getInt("freeSet"), 10));
    intent.putExtra(DjxDramaActivity.EXTRA_LOCK_SET, valueOrDefault(call.getInt("lockSet"), 5));
    intent.putExtra(DjxDramaActivity.EXTRA_HIDE_TITLE, Boolean.TRUE.equals(call.getBoolean("hideTitleBar", false)));
    long uid = readLongParam(call, "uid", 0L);
    intent.putExtra(DjxDramaActivity.EXTRA_UID, uid);
    // The uid is set on the bridge here, and set again by the activity when it is positive.
    DjxUnlockBridge.setUnlockUid(getContext(), uid);
    activity.startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void presentDramaDraw(PluginCall call) {
    if (!isDjxReady()) {
      call.reject("DJX not started");
      return;
    }
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("No foreground activity");
      return;
    }
    Intent intent = new Intent(activity, DjxDramaActivity.class);
    // Same steps as presentDramaHome, but in draw mode and without the title bar extra.
    intent.putExtra(DjxDramaActivity.EXTRA_MODE, DjxDramaActivity.MODE_DRAW);
    intent.putExtra(DjxDramaActivity.EXTRA_FREE_SET, valueOrDefault(call.getInt("freeSet"), 10));
    intent.putExtra(DjxDramaActivity.EXTRA_LOCK_SET, valueOrDefault(call.getInt("lockSet"), 5));
    long uid = readLongParam(call, "uid", 0L);
    intent.putExtra(DjxDramaActivity.EXTRA_UID, uid);
    DjxUnlockBridge.setUnlockUid(getContext(), uid);
    activity.startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void dismiss(PluginCall call) {
    // Closes only a DjxDramaActivity; an SDK detail page on top of it stays open, unlike with
    // DjxActivityTracker.finishTopDrama.
    DjxDramaActivity.finishCurrent();
    call.resolve();
  }

  @PluginMethod
  public void notifyCustomAdResult(PluginCall call) {
    String requestId = call.getString("requestId");
    String state = call.getString("state");
    String ecpm = call.getString("ecpm", "");
    boolean rewardVerify = Boolean.TRUE.equals(call.getBoolean("rewardVerify", true));
    if (requestId == null || state == null) {
      call.reject("Missing requestId/state");
      return;
    }

    IDJXDramaUnlockListener.CustomAdCallback cb;
    // Terminal states remove the callback from the bridge so it is answered once; other states
    // such as show only peek, which keeps it for the final result.
    if ("reward".equals(state) || "error".equals(state) || "skip".equals(state)) {
      cb = DjxUnlockBridge.take(requestId);
    } else {
      cb = DjxUnlockBridge.peek(requestId);
    }
    if (cb == null) {
      // 找不到对应回调时直接忽略
      call.resolve();
      return;
    }

    try {
      switch (state) {
        case "show":
          cb.onShow(ecpm);
          break;
        case "reward":
          Map<String, Object> extInfo = new HashMap<>();
          // ecpm goes into the extra info only when it is non-empty; for example, "12.5" gives
          // {ecpm=12.5}.
          if (ecpm != null && !ecpm.isEmpty()) extInfo.put("ecpm", ecpm);
          cb.onRewardVerify(new DJXRewardAdResult(rewardVerify, extInfo));
          break;
        case "error":
        case "skip":
        // Unknown states are also answered as errors, but because they were only peeked, their
        // callback stays registered.
        default:
          cb.onError();
          break;
      }
      call.resolve();
    } catch (Throwable t) {
      Log.e(TAG, "notifyCustomAdResult failed", t);
      call.reject("notifyCustomAdResult failed: " + t.getMessage());
    }
  }

  @Override
  public void emitShowCustomAd(String requestId) {
    JSObject payload = new JSObject();
    payload.put("requestId", requestId);
    notifyListeners("onUnlockShowCustomAd", payload);
  }

  @Override
  public void emitUnlockFlowEnd(String requestId, boolean ok, String errorStatus) {
    JSObject payload = new JSObject();
    // requestId and message are left out when null, while success is always present.
    if (requestId != null) payload.put("requestId", requestId);
    payload.put("success", ok);
    if (errorStatus != null) payload.put("message", errorStatus);
    notifyListeners("onUnlockFlowEnd", payload);
  }

  private static int valueOrDefault(Integer v, int d) {
    return v == null ? d : v;
  }

  /**
   * Tries Long, Integer, Double and Float, then a trimmed numeric string. Doubles and floats are
   * truncated, so 12.9 gives 12, and a string such as "abc" logs a warning and yields the default.
   */
  private static long readLongParam(PluginCall call, String key, long defaultValue) {
    Long lv = call.getLong(key);
    if (lv != null) return lv;
    Integer iv = call.getInt(key);
    if (iv != null) return iv.longValue();
    Double dv = call.getDouble(key);
    if (dv != null) return dv.longValue();
    Float fv = call.getFloat(key);
    if (fv != null) return fv.longValue();
    String s = call.getString(key);
    if (s != null && !s.isEmpty()) {
      try {
        return Long.parseLong(s.trim());
      } catch (NumberFormatException e) {
        Log.w(TAG, "invalid long param " + key + "=" + s);
      }
    }
    return defaultValue;
  }

  private boolean isDjxReady() {
    // The SDK state is checked along with mStarted, so readiness needs both the plugin's start
    // result and the SDK's own status.
    return mStarted && DJXSdk.isStartSuccess() && DJXSdk.factory() != null;
  }

  /**
   * Shared by login and logout. Success is ignored and errors are only logged, with empty text for
   * a null error.
   */
  private static final class NoopUserCallback implements IDJXService.IDJXCallback<DJXUser> {
    @Override
    public void onSuccess(DJXUser user, DJXOthers others) {
      // no-op
    }

    @Override
    public void onError(DJXError error) {
      Log.w(TAG, "DJX login/logout callback error: " + (error == null ? "" : error.toString()));
    }
  }
}
