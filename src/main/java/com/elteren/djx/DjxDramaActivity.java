/*
 * Full-screen host for the SDK drama widget. It is opened by an intent whose extras choose home or
 * draw mode, the free and locked episode counts, and an unlock user id. onCreate closes at once if
 * the SDK has not started; otherwise it records itself as the current instance, syncs display
 * metrics, builds a black root container and mounts the widget's fragment with a close button
 * above it. Episodes after the free count go through an unlock listener that confirms ad unlocking
 * and hands custom ads and flow results to DjxUnlockBridge. onDestroy releases the widget and
 * clears the current instance.
 */
package com.elteren.djx;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaDetailHelper;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.model.DJXUnlockModeType;
import com.bytedance.sdk.djx.model.Drama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

import java.util.Map;

/**
 * 小说抽屏（穿山甲短剧）承载 Activity。把 {@link IDJXWidget#getFragment()} 挂到自身根布局，
 * 左上角提供关闭按钮。
 */
public class DjxDramaActivity extends AppCompatActivity {

  private static final String TAG = "DjxDramaActivity";

  /** 根容器 id */
  private static final int ROOT_CONTAINER_ID = 0x0DCC0001;

  public static final String EXTRA_MODE = "mode";
  public static final String EXTRA_FREE_SET = "freeSet";
  public static final String EXTRA_LOCK_SET = "lockSet";
  public static final String EXTRA_HIDE_TITLE = "hideTitleBar";
  public static final String EXTRA_UID = "uid";

  public static final String MODE_HOME = "home";
  public static final String MODE_DRAW = "draw";

  private IDJXWidget mWidget;
  /**
   * Static handle used by finishCurrent. It is cleared in onDestroy only while it still points to
   * this instance, so a newer instance stays registered.
   */
  private static DjxDramaActivity sCurrent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate must still run before finish; passing null skips restoring any saved fragment
    // state.
    if (!DJXSdk.isStartSuccess() || DJXSdk.factory() == null) {
      Log.w(TAG, "DJX not ready, finish");
      super.onCreate(null);
      finish();
      return;
    }
    super.onCreate(savedInstanceState);
    sCurrent = this;
    DjxDisplayMetricsSync.sync(this);

    // A uid of 0 or below, including a missing extra, leaves the bridge's stored uid untouched.
    long uid = getIntent().getLongExtra(EXTRA_UID, 0L);
    if (uid > 0L) {
      DjxUnlockBridge.setUnlockUid(getApplicationContext(), uid);
    }

    // 保持屏幕常亮
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout root = new FrameLayout(this);
    root.setId(ROOT_CONTAINER_ID);
    root.setBackgroundColor(0xFF000000);
    setContentView(root, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Anything thrown by the SDK while mounting closes the screen instead of leaving an empty
    // black page.
    try {
      attachWidget(root);
    } catch (Throwable t) {
      Log.e(TAG, "attach widget failed", t);
      finish();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Work happens only when focus is gained; losing focus does nothing.
    if (hasFocus) {
      DjxDisplayMetricsSync.sync(this);
      DjxVideoLayoutFix.refresh(this);
    }
  }

  private void attachWidget(FrameLayout root) {
    String mode = getIntent().getStringExtra(EXTRA_MODE);
    // The defaults of 10 free and 5 locked episodes match those the plugin uses when JS omits
    // them.
    int freeSet = getIntent().getIntExtra(EXTRA_FREE_SET, 10);
    int lockSet = getIntent().getIntExtra(EXTRA_LOCK_SET, 5);

    DJXDramaDetailConfig detailConfig = buildDetailConfig(freeSet, lockSet);

    // Any mode other than "draw", including a missing extra, opens the home widget.
    if (MODE_DRAW.equals(mode)) {
      attachDrawWidget(detailConfig);
    } else {
      attachHomeWidget(detailConfig);
    }

    // Both attach methods assign mWidget, so a null here means the SDK factory returned no widget.
    if (mWidget == null) {
      Log.e(TAG, "create widget returned null");
      finish();
      return;
    }

    Fragment fragment = mWidget.getFragment();
    if (fragment == null) {
      Log.e(TAG, "widget fragment is null");
      finish();
      return;
    }

    // commitNow adds the fragment at once, but its view joins the root only when the activity
    // starts, after the close button; the button's elevation keeps it above that view.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(ROOT_CONTAINER_ID, fragment)
        .commitNow();

    addCloseButton(root);
  }

  private void attachHomeWidget(DJXDramaDetailConfig detailConfig) {
    DJXWidgetDramaHomeParams params = DJXWidgetDramaHomeParams.obtain(detailConfig);
    mWidget = DJXSdk.factory().createDramaHome(params);
  }

  private void attachDrawWidget(DJXDramaDetailConfig detailConfig) {
    DJXWidgetDrawParams params = DJXWidgetDrawParams.obtain();
    params.drawChannelType(1);
    params.mDetailConfig = detailConfig;
    // Tapping an item in the draw feed opens the detail page through openDetailFromDraw with the
    // same config, so the free count and unlock listener carry over.
    params.setEnterDelegate((ctx, drama, index) -> openDetailFromDraw(detailConfig, drama, index));
    mWidget = DJXSdk.factory().createDraw(params);
  }

  /**
   * SPECIFIC 模式：前 freeSet 集免费,后续集走 {@link #buildUnlockListener} 解锁。
   */
  private static DJXDramaDetailConfig buildDetailConfig(int freeSet, int lockSet) {
    DJXDramaDetailConfig cfg = DJXDramaDetailConfig.obtain(
        DJXDramaUnlockAdMode.MODE_SPECIFIC,
        freeSet,
        buildUnlockListener(lockSet));
    // The player listener refreshes the video layout on page change, play, continue and drama
    // switch events.
    cfg.listener(new DjxDramaListener());
    return cfg;
  }

  private static IDJXDramaUnlockListener buildUnlockListener(int fallbackLockSet) {
    return new IDJXDramaUnlockListener() {
      @Override
      public void unlockFlowStart(DJXDrama drama,
          UnlockCallback callback, Map<String, ?> ext) {
        if (callback == null) return;
        // A positive lockSet from the intent wins; otherwise the drama's own lockSet is used, or 5
        // when there is no drama. For example, a fallback of 0 and drama.lockSet 3 passes 3.
        int lockSet = fallbackLockSet > 0 ? fallbackLockSet : (drama != null ? drama.lockSet : 5);
        long dramaId = drama != null ? drama.id : 0L;
        // The unlock is confirmed immediately with the ad method; the drama id is 0 when no drama
        // is given.
        callback.onConfirm(new DJXDramaUnlockInfo(
            dramaId,
            lockSet,
            DJXDramaUnlockMethod.METHOD_AD,
            false,
            "",
            false,
            DJXUnlockModeType.UNLOCKTYPE_DEFAULT
        ));
      }

      @Override
      public void showCustomAd(DJXDrama drama, CustomAdCallback callback) {
        // The callback is parked in the bridge, where the plugin's notifyCustomAdResult later
        // looks it up by request id.
        DjxUnlockBridge.registerCustomAd(callback);
      }

      @Override
      public void unlockFlowEnd(DJXDrama drama,
          UnlockErrorStatus status, Map<String, ?> ext) {
        // A null status counts as success; otherwise the enum name becomes the message. No request
        // id is passed for this event.
        DjxUnlockBridge.notifyUnlockFlowEnd(null, status == null,
            status == null ? null : status.name());
      }
    };
  }

  private static void openDetailFromDraw(DJXDramaDetailConfig cfg, DJXDrama drama, int index) {
    if (drama == null || cfg == null) return;
    // The helper takes the concrete Drama type, so other DJXDrama implementations are ignored.
    if (!(drama instanceof Drama)) return;

    // The entry source is given as drama home even though the call comes from the draw feed.
    DramaDetailHelper.getInstance().start(
        (Drama) drama,
        index,
        DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DRAMA_HOME,
        null,
        cfg,
        null);
  }

  private void addCloseButton(FrameLayout root) {
    ImageButton btn = new ImageButton(this);
    btn.setContentDescription(getString(android.R.string.cancel));
    // Semi-transparent black backing behind the white icon.
    btn.setBackgroundColor(0x59000000);
    btn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    btn.setColorFilter(0xFFFFFFFF);
    btn.setElevation(dp(4));
    // The padding is in raw pixels, unlike the size and margins, which are converted from dp.
    btn.setPadding(24, 24, 24, 24);
    btn.setOnClickListener(v -> finish());

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP | Gravity.START);
    lp.setMargins(dp(12), dp(12), 0, 0);
    root.addView(btn, lp);
  }

  private int dp(int value) {
    // Rounds to the nearest pixel; for example, 36 dp at density 2.75 gives 99 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /** 供外部强制关闭 */
  public static void finishCurrent() {
    // Read once into a local, so the check and the finish call act on the same instance.
    DjxDramaActivity a = sCurrent;
    if (a != null && !a.isFinishing()) {
      a.finish();
    }
  }

  @Override
  protected void onDestroy() {
    // The widget is destroyed and dropped before super.onDestroy, so a later onDestroy path cannot
    // release it twice.
    if (mWidget != null) {
      mWidget.destroy();
      mWidget = null;
    }
    if (sCurrent == this) sCurrent = null;
    super.onDestroy();
  }
}
