/*
 * Exposes a Capacitor plugin named GroMore that loads and shows reward, full-screen
 * (interstitial), splash, banner and feed ads through the ad SDK, and reports their events to
 * JavaScript with notifyListeners. For reward, interstitial and splash ads, JS calls loadAd, which
 * stores the ad or leaves it with GroMoreAdState, and then showAd to display it. Banner and feed
 * ads are loaded and attached over the WebView in a single call. SDK setup and the splash ad are
 * held by GroMoreAdState rather than by this instance, and load and display failures reach JS as
 * onAdShowError events built by notifyError.
 */
package com.elteren.gromore;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdLoadInfo;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "GroMore")
public class GroMorePlugin extends Plugin {

    private static final String TAG = "GroMorePlugin";

    /**
     * Created on first use by getAdNative and then shared by every load method.
     */
    private TTAdNative mTTAdNative;
    /**
     * Set by onRewardVideoAdLoad and read by showAd and onRewardVerify. It is cleared by
     * clearRewardVideo, or 15000 ms after the ad closes if no newer ad has replaced it.
     */
    private TTRewardVideoAd      mRewardVideoAd;
    /**
     * The PluginCall of the reward load still waiting to settle. It is null when no reward load is
     * pending.
     */
    private PluginCall           mRewardLoadCall;

    /**
     * Longest wait, counted from the start of a reward load, before it stops waiting for a cached
     * callback.
     */
    private static final long REWARD_CACHE_WAIT_MS = 8000L;
    /**
     * Set when the ad loads and nulled on close, so showAd rejects "interstitial" until another
     * load succeeds.
     */
    private TTFullScreenVideoAd  mInterstitialAd;
    private TTNativeExpressAd    mBannerAd;
    /**
     * These four saved banner values are written by showBanner and reread by refreshBanner. Their
     * initial values match the defaults that showBanner applies.
     */
    private String mSavedBannerAdUnitId;
    private String mSavedBannerPosition = "bottom";
    private float  mSavedBannerWidth = 0;
    private float  mSavedBannerHeight = 100;
    private TTNativeExpressAd    mFeedAd;
    /**
     * Each container holds the ad view added over the WebView. It is non-null only while that ad
     * is attached, and the hide methods remove it from the same parent.
     */
    private FrameLayout mBannerContainer;
    private FrameLayout mFeedContainer;
    /**
     * In this class it is used only by destroyEmbeddedFeed.
     */
    private final GroMoreFeedEmbedHelper jsEmbeddedFeedHelper = new GroMoreFeedEmbedHelper();

    /**
     * Full-screen host for the splash view, added to the activity's content root by showAd.
     */
    private FrameLayout mSplashContainer;

    /** 最近一次 onRewardArrived 的 bundle，在 onRewardVerify 时写入 mediation.raw */
    private Bundle mLastRewardBundle;

    @PluginMethod
    public void initialize(PluginCall call) {
        String appId = call.getString("appId");
        if (appId == null) {
            call.reject("Must provide appId");
            return;
        }

        // If the SDK is already set up, the call resolves at once and the appId and debug values
        // are ignored.
        if (GroMoreAdState.isSdkReady()) {
            call.resolve();
            return;
        }

        GroMoreAdState.ensureSdkInitialized(getContext().getApplicationContext(),
                appId,
                call.getBoolean("debug", false),
                new GroMoreAdState.InitCallback() {
                    @Override
                    public void onSuccess() {
                        // Both outcomes are delivered on the UI thread.
                        getActivity().runOnUiThread(call::resolve);
                    }

                    @Override
                    public void onFail(final String message) {
                        getActivity().runOnUiThread(() -> call.reject(message));
                    }
                });
    }

    @PluginMethod
    public void prepareColdStartSplash(PluginCall call) {
        String appId = call.getString("appId");
        String splashAdUnitId = call.getString("splashAdUnitId");
        if (appId == null || splashAdUnitId == null) {
            call.reject("Must provide appId and splashAdUnitId");
            return;
        }

        // The call resolves as soon as the request is handed to GroMoreAdState, without waiting
        // for any splash load result.
        GroMoreAdState.ensureSdkThenLoadSplash(getContext().getApplicationContext(), appId, splashAdUnitId);
        call.resolve();
    }

    private TTAdNative getAdNative() {
        if (mTTAdNative == null) {
            // Built with the plugin's context on the first call and cached for every later load.
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(getContext());
        }
        return mTTAdNative;
    }

    @PluginMethod
    public void loadAd(PluginCall call) {
        // A missing type falls back to "reward". Any other unlisted value is rejected below.
        String type = call.getString("type", "reward"); // 'reward', 'splash', 'interstitial'
        String adUnitId = call.getString("adUnitId");

        // Both a missing and an empty adUnitId are rejected before any SDK request is made.
        if (adUnitId == null || adUnitId.isEmpty()) {
            call.reject("Must provide adUnitId");
            return;
        }

        if ("reward".equals(type)) {
            loadRewardVideo(adUnitId, call);
        } else if ("splash".equals(type)) {
            loadSplashAd(adUnitId, call);
        } else if ("interstitial".equals(type)) {
            loadInterstitialAd(adUnitId, call);
        } else {
            call.reject("Unsupported ad type: " + type);
        }
    }

    // ================== 全屏视频广告 (Interstitial-like via FullScreen Video) ==================
    private void loadInterstitialAd(String adUnitId, PluginCall call) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts the screen width to dp; for example, 1080 px at density 3.0 gives 360 dp. That
        // width is passed with a height of 0.
        float widthDp = metrics.widthPixels / metrics.density;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, 0)
                .build();

        getAdNative().loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The error event goes to listeners before the load call is rejected.
                notifyError("interstitial", code, message, null, null);
                call.reject(message);
            }

            // Neither cached callback is used here, so the interstitial load resolves on
            // onFullScreenVideoAdLoad alone.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd cachedAd) {}

            @Override
            public void onFullScreenVideoCached() {}

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                mInterstitialAd = ad;
                mInterstitialAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {}
                    @Override
                    public void onAdVideoBarClick() {}
                    @Override
                    public void onAdClose() {
                        JSObject result = new JSObject();
                        result.put("adType", "interstitial");
                        notifyListeners("onAdClose", result);
                        if (mInterstitialAd != null) {
                            mInterstitialAd = null;
                        }
                    }
                    @Override
                    public void onVideoComplete() {}
                    @Override
                    public void onSkippedVideo() {}
                });
                call.resolve(new JSObject().put("success", true));
            }
        });
    }

    /**
     * 读取 extra JSON 中 p 字段（"1:10" 格式）冒号后的数字作为奖励数量；无法解析时返回 0。
     */
    private static int inferRewardAmountFromExtra(String extra) {
        if (extra == null || extra.isEmpty()) {
            return 0;
        }
        try {
            JSONObject o = new JSONObject(extra);
            String p = o.optString("p", "");
            // Example: a p of "1:10" splits into ["1", "10"] and returns 10. A p of "7" has one
            // part and returns 0. "1:x" throws in parseInt, which is logged, and 0 is returned.
            // Extra that is not JSON is also caught and gives 0.
            String[] parts = p.split(":");
            if (parts.length >= 2) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "inferRewardAmountFromExtra failed", e);
        }
        return 0;
    }

    /**
     * 构建激励视频的 MediationAdSlot：开启 ADN 加载错误详情，透传 extra（gromoreExtra），并设置奖励数量与名称。
     */
    private static MediationAdSlot buildRewardMediationSlot(String extra, int rewardAmount) {
        MediationAdSlot.Builder builder = new MediationAdSlot.Builder();
        GroMoreAdDiagnostics.enableAdnLoadErrorDetail(builder);
        if (extra != null && !extra.isEmpty()) {
            builder.setExtraObject("gromoreExtra", extra);
        }
        // The fallback value of 0 leaves the amount unset on the slot.
        if (rewardAmount > 0) {
            builder.setRewardAmount(rewardAmount);
        }
        builder.setRewardName("Points");
        return builder.build();
    }

    // ================== 激励视频 (Reward Video) ==================
    private void loadRewardVideo(String adUnitId, PluginCall call) {
        // Only one pending reward load is tracked. A new load rejects and replaces the stored call,
        // and the callbacks and timer of each load act only on their own call.
        if (mRewardLoadCall != null) {
            mRewardLoadCall.reject("Reward load replaced by a newer request");
        }
        mRewardLoadCall = call;
        // Both values default to "", so extra is never null below and extra.length() can be read.
        String userId = call.getString("userId", "");
        String extra  = call.getString("extra", "");
        int rewardAmount = inferRewardAmountFromExtra(extra);

        Log.i(TAG,
                "loadRewardVideo START adUnitId=" + adUnitId
                        + ", userId=" + userId
                        + ", extraLength=" + extra.length()
                        + ", inferredRewardAmount=" + rewardAmount
                        + ", sdkReady=" + GroMoreAdState.isSdkReady()
                        + ", adnDetail=show_adn_load_error_detail"
                        + ", deviceSdk=" + Build.VERSION.SDK_INT
                        + ", model=" + Build.MODEL);

        // The full extra is logged only at debug level, while the info log above records just its
        // length.
        Log.d(TAG, "loadRewardVideo extra=" + extra);

        MediationAdSlot mediationAdSlot = buildRewardMediationSlot(extra, rewardAmount);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setUserID(userId)
                .setMediaExtra(extra)
                .setMediationAdSlot(mediationAdSlot)
                .setExpressViewAcceptedSize(500, 500)
                .build();

        // One-element arrays let the lambdas and listener below change these flags. Each load gets
        // its own pair, so an older load's flags never affect a newer one.
        final boolean[] loaded = { false };
        final boolean[] cached = { false };
        // The call resolves only when the ad has loaded, the cache step is done or timed out, and
        // this load's call is still the pending one. The field is cleared before resolving, so
        // later runs, for example from a second cached callback, do nothing.
        Runnable resolveLoad = () -> {
            if (mRewardLoadCall == call && loaded[0] && cached[0]) {
                PluginCall c = mRewardLoadCall;
                mRewardLoadCall = null;
                c.resolve(new JSObject().put("success", true));
            }
        };
        // The timer starts before the request, so the 8000 ms count from this load call, not from
        // onRewardVideoAdLoad. If no cached callback has come by then, the ad counts as cached and
        // the call resolves once the ad has loaded, either now or on onRewardVideoAdLoad.
        getBridge().getWebView().postDelayed(() -> {
            // If the load already resolved, failed or was replaced, mRewardLoadCall no longer
            // equals call and the timer does nothing. If the cached flag is already set, it also
            // does nothing.
            if (mRewardLoadCall == call && !cached[0]) {
                Log.w(TAG, "Reward cache wait timeout, proceed with load-only state");
                cached[0] = true;
                resolveLoad.run();
            }
        }, REWARD_CACHE_WAIT_MS);

        getAdNative().loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The raw SDK message is wrapped by GroMoreAdDiagnostics, and the same text goes
                // to the error event and to the rejection.
                String rejectMsg = GroMoreAdDiagnostics.buildRewardLoadRejectMessage(code, message, null);
                notifyError("reward", code, rejectMsg, null, null);
                // The event is always sent, but only the load that is still current is rejected. A
                // replaced load has already been rejected.
                if (mRewardLoadCall == call) {
                    mRewardLoadCall.reject(rejectMsg);
                    mRewardLoadCall = null;
                }
            }

            @Override
            public void onRewardVideoCached() {
                cached[0] = true;
                resolveLoad.run();
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                Log.i(TAG, "Reward video onRewardVideoCached ok");
                cached[0] = true;
                resolveLoad.run();
            }

            // Load and cache callbacks may arrive in either order. If cached comes first, this
            // resolves. If load comes first, the later cached callback or the timer resolves.
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                mRewardVideoAd = ad;
                loaded[0] = true;
                Log.i(TAG, "Reward video onRewardVideoAdLoad ok, mediaExtraInfo=" + ad.getMediaExtraInfo());
                // Listeners are attached before the call resolves, so events from a later showAd
                // reach JS.
                setupRewardListeners(ad);
                resolveLoad.run();
            }
        });
    }

    // ================== 开屏广告 (Splash) ==================
    private void loadSplashAd(String adUnitId, PluginCall call) {
        GroMoreAdState.requestSplashLoad(getContext(), adUnitId, new GroMoreAdState.SplashLoadCallback() {
            @Override
            public void onSuccess(CSJSplashAd ad) {
                // Listeners are set here on success and set again by showAd, whose listener then
                // receives the splash events.
                setupSplashListeners(ad);
                call.resolve(new JSObject().put("success", true));
            }

            @Override
            public void onFail(String message) {
                notifyError("splash", -1, message, null, null);
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void showAd(PluginCall call) {
        String type = call.getString("type", "reward");
        // Every branch runs on the UI thread. Each one resolves as soon as display is requested,
        // and the end of the ad arrives later as an onAdClose event.
        getActivity().runOnUiThread(() -> {
            if ("reward".equals(type) && mRewardVideoAd != null) {
                mRewardVideoAd.showRewardVideoAd(getActivity());
                call.resolve();
            } else if ("interstitial".equals(type) && mInterstitialAd != null) {
                mInterstitialAd.showFullScreenVideoAd(getActivity());
                call.resolve();
            } else if ("splash".equals(type) && GroMoreAdState.getSplashAd() != null) {
                CSJSplashAd ad = GroMoreAdState.getSplashAd();
                setupSplashListeners(ad);
                // Any earlier splash container is removed first. hideSplashInternal also resets
                // orientation to unspecified, so the portrait lock has to come after it or it
                // would be undone.
                hideSplashInternal();
                lockPortraitForSplashShow();

                // It is attached to android.R.id.content rather than the WebView's parent, so it
                // covers the whole content area.
                mSplashContainer = new FrameLayout(getActivity());
                mSplashContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                ViewGroup root = getActivity().findViewById(android.R.id.content);
                root.addView(mSplashContainer);
                ad.showSplashView(mSplashContainer);
                call.resolve();
            } else {
                call.reject("Ad not ready or unsupported type");
            }
        });
    }

    @PluginMethod
    public void clearRewardVideo(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Drops the stored reward ad, so showAd rejects "reward" until a new load succeeds.
            mRewardVideoAd = null;
            call.resolve();
        });
    }

    @PluginMethod
    public void hideSplash(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Removes the splash view and restores orientation, then asks GroMoreAdState to clear
            // its stored splash ad.
            hideSplashInternal();
            GroMoreAdState.clearSplashAd();
            if (call != null) call.resolve();
        });
    }

    // ================== Banner 横幅 ==================
    @PluginMethod
    public void showBanner(PluginCall call) {
        // The parameters are saved before the load starts, so refreshBanner can reuse them even if
        // this load fails.
        String adUnitId   = call.getString("adUnitId");
        String position   = call.getString("position", "bottom"); // top / center / bottom
        float  width      = call.getFloat("width", 0f);   // dp，0=全屏宽
        float  height     = call.getFloat("height", 100f); // dp

        // 保存参数供 refreshBanner 复用
        mSavedBannerAdUnitId = adUnitId;
        mSavedBannerPosition = position;
        mSavedBannerWidth    = width;
        mSavedBannerHeight   = height;

        getActivity().runOnUiThread(() -> loadBannerInternal(adUnitId, position, width, height, call));
    }

    private void loadBannerInternal(String adUnitId, String position, float width, float height, PluginCall call) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // A width of 0 or less means full screen width in dp. Height is passed as given, with a
        // default of 100 dp.
        float acceptW = width > 0 ? width : (metrics.widthPixels / metrics.density);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(acceptW, height)
                .build();

        getAdNative().loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                notifyError("banner", code, message, null, null);
                if (call != null) call.reject(message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty or null list returns here without resolving or rejecting the call.
                if (ads == null || ads.isEmpty()) return;
                // Any banner already showing is removed and destroyed before the new one is
                // stored.
                hideBannerInternal();
                mBannerAd = ads.get(0);
                mBannerAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override public void onRenderSuccess(View v, float w, float ht) {}
                    @Override public void onRenderFail(View v, String msg, int code) {
                        notifyError("banner", code, msg, null, null);
                    }
                    @Override public void onAdShow(View v, int type) {}
                    @Override public void onAdClicked(View v, int type) {}
                    // hideBanner(null) posts removal to the UI thread, and the null call skips the
                    // resolve.
                    @Override public void onAdDismiss() {
                        // 关闭清除
                        notifyListeners("onAdClose", new JSObject().put("adType", "banner"));
                        hideBanner(null);
                    }
                });
                // The ad is rendered first, then its express view is attached at the requested
                // position.
                mBannerAd.render();
                // 将原生 View 添加到 WebView 的父容器，覆盖在 WebView 之上
                addAdViewToWindow(mBannerAd.getExpressAdView(), position, true);
                if (call != null) call.resolve();
            }
        });
    }

    @PluginMethod
    public void hideBanner(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            hideBannerInternal();
            if (call != null) call.resolve();
        });
    }

    private void hideBannerInternal() {
        // Each step checks for null, so calling this with no banner does nothing. The container is
        // removed from the WebView's parent, where addAdViewToWindow added it.
        if (mBannerContainer != null) {
            ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
            parent.removeView(mBannerContainer);
            mBannerContainer = null;
        }
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
    }

    @PluginMethod
    public void refreshBanner(PluginCall call) {
        // This works only after a showBanner has stored a non-empty adUnitId.
        if (mSavedBannerAdUnitId == null || mSavedBannerAdUnitId.isEmpty()) {
            call.reject("No banner adUnitId cached");
            return;
        }
        getActivity().runOnUiThread(() -> {
            hideBannerInternal();
            // The refresh call is passed through, so it resolves or rejects with the new load.
            loadBannerInternal(mSavedBannerAdUnitId, mSavedBannerPosition, mSavedBannerWidth, mSavedBannerHeight, call);
        });
    }

    /**
     * 读取激励视频本次展示的 eCPM；不可用或为空时返回 null。
     */
    private String readShowEcpm(TTRewardVideoAd ad) {
        // Any Throwable from the mediation manager is caught and logged, so reading the eCPM
        // cannot break the reward callback that uses it.
        try {
            if (ad == null || ad.getMediationManager() == null) {
                return null;
            }
            MediationAdEcpmInfo e = ad.getMediationManager().getShowEcpm();
            if (e == null) {
                return null;
            }
            String s = e.getEcpm();
            // An empty eCPM is treated as missing, so the caller leaves out the "ecpm" key.
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Throwable t) {
            Log.w(TAG, "readShowEcpm failed", t);
            return null;
        }
    }

    private void setupRewardListeners(TTRewardVideoAd ad) {
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() {}
            @Override public void onAdVideoBarClick() {}
            @Override public void onSkippedVideo() {
                notifyListeners("onSkippedVideo", new JSObject().put("adType", "reward"));
            }
            @Override public void onVideoComplete() {
                notifyListeners("onVideoComplete", new JSObject().put("adType", "reward"));
            }
            @Override public void onVideoError() {
                // Passing the stored reward ad lets notifyError attach that ad's per-network load
                // info.
                notifyError("reward", -1, "Video play error", mRewardVideoAd, null);
            }
            @Override
            public void onAdClose() {
                notifyListeners("onAdClose", new JSObject().put("adType", "reward"));
                // The reference is dropped 15000 ms after close, not at once. That leaves it
                // readable by an onRewardVerify that arrives later, since that callback reads the
                // eCPM from mRewardVideoAd. An ad loaded since then is kept.
                getBridge().getWebView().postDelayed(() -> { if (mRewardVideoAd == ad) mRewardVideoAd = null; }, 15000);
            }
            @Override
            public void onRewardVerify(boolean verify, int reward, String rewardName, int rewardCode, String msg) {
                // Receives the verify result. The data sent to JS combines it with the eCPM read
                // from mRewardVideoAd and any bundle saved by onRewardArrived.
                Log.d(TAG, "onRewardVerify verify=" + verify + ", amount=" + reward
                    + ", name=" + rewardName + ", code=" + rewardCode + ", msg=" + msg
                    + ", rewardBundle=" + bundleToDebugString(mLastRewardBundle));
                JSObject data = new JSObject();
                data.put("adType", "reward");
                data.put("timestampMs", System.currentTimeMillis());
                data.put("rewardVerify", verify);
                data.put("rewardAmount", reward);
                data.put("rewardName", rewardName);
                JSObject mediation = new JSObject();
                // The eCPM is read from the field rather than from ad. The field may be null after
                // clearRewardVideo, and readShowEcpm then returns null.
                String showEcpm = readShowEcpm(mRewardVideoAd);
                if (showEcpm != null) {
                    mediation.put("ecpm", showEcpm);
                }
                if (mLastRewardBundle != null) {
                    JSObject raw = new JSObject();
                    // Each bundle entry is copied into mediation.raw, and null values become JSON
                    // null.
                    for (String key : mLastRewardBundle.keySet()) {
                        Object v = mLastRewardBundle.get(key);
                        raw.put(key, v != null ? v : JSObject.NULL);
                    }
                    mediation.put("raw", raw);
                    // The bundle is cleared after use, so it is attached to at most one verify
                    // event.
                    mLastRewardBundle = null;
                }
                // "mediation" is added only when it holds an eCPM or raw data.
                if (mediation.length() > 0) {
                    data.put("mediation", mediation);
                }
                // The true flag asks Capacitor to hold the event until a listener consumes it if
                // none is registered yet.
                notifyListeners("onRewardVerify", data, true);
            }
            @Override
            public void onRewardArrived(boolean isReward, int rewardType, Bundle extraBundle) {
                Log.d(TAG, "onRewardArrived isRewardValid=" + isReward + ", rewardType="
                    + rewardType + ", bundle=" + bundleToDebugString(extraBundle));
                // Saved for the next onRewardVerify, which adds it to mediation.raw. A later
                // arrival replaces an unused one.
                mLastRewardBundle = extraBundle;
            }
        });
    }

    // ================== 开屏广告事件 ==================
    private void setupSplashListeners(CSJSplashAd ad) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override public void onSplashAdShow(CSJSplashAd ad) {}
            @Override public void onSplashAdClick(CSJSplashAd ad) {}
            @Override public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                // Only the view removal is posted to the UI thread. The close event and the
                // clearing of the stored splash ad happen at once on the callback's thread.
                getActivity().runOnUiThread(() -> hideSplashInternal());
                notifyListeners("onAdClose", new JSObject().put("adType", "splash"));
                GroMoreAdState.clearSplashAd();
            }
        });
    }

    private void hideSplashInternal() {
        if (mSplashContainer != null) {
            // The parent is null-checked, and the container is emptied so the splash view is
            // released from it.
            ViewGroup parent = (ViewGroup) mSplashContainer.getParent();
            if (parent != null) parent.removeView(mSplashContainer);
            mSplashContainer.removeAllViews();
            mSplashContainer = null;
        }
        // Orientation is reset even when no container exists, so this also undoes a lock left by a
        // failed show.
        unlockPortraitAfterSplashShow();
    }

    /** 开屏展示期间强制竖屏 */
    private void lockPortraitForSplashShow() {
        // Without an activity, the orientation change is skipped.
        if (getActivity() == null) return;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void unlockPortraitAfterSplashShow() {
        if (getActivity() == null) return;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ================== 错误信息 ==================
    private void notifyError(String adType, int code, String message, TTRewardVideoAd rewardAd, CSJSplashAd splashAd) {
        JSObject data = new JSObject();
        data.put("adType", adType);
        data.put("code", code);
        data.put("message", message);

        // Per-network details are read from a reward ad first, or else from a splash ad. In this
        // class, only onVideoError passes an ad, so every other error event has no "details".
        List<MediationAdLoadInfo> infos = null;
        if (rewardAd != null && rewardAd.getMediationManager() != null) {
            infos = rewardAd.getMediationManager().getAdLoadInfo();
        } else if (splashAd != null && splashAd.getMediationManager() != null) {
            infos = splashAd.getMediationManager().getAdLoadInfo();
        }

        if (infos != null) {
            JSArray detailsArray = new JSArray();
            for (MediationAdLoadInfo info : infos) {
                JSObject obj = new JSObject();
                obj.put("adnName", info.getAdnName());
                obj.put("errCode", info.getErrCode());
                obj.put("errMsg", info.getErrMsg());
                obj.put("mediationRit", info.getMediationRit());
                obj.put("adType", info.getAdType());
                detailsArray.put(obj);
            }
            data.put("details", detailsArray);
        }
        // Load failures are reported under this same event name, not only show failures.
        notifyListeners("onAdShowError", data);
    }

    private String bundleToDebugString(Bundle bundle) {
        // Returns the text "null" for a missing bundle so the log lines stay readable.
        if (bundle == null) {
            return "null";
        }
        JSObject out = new JSObject();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            out.put(key, v != null ? v : JSObject.NULL);
        }
        return out.toString();
    }

    // ================== 将 AdView 添加到当前WebView的父容器中 ==================
    private void addAdViewToWindow(View adView, String position, boolean isBanner) {
        // The container is recorded before it is attached, so hideBannerInternal or
        // hideFeedInternal can find and remove it.
        FrameLayout container = new FrameLayout(getContext());
        if (isBanner) mBannerContainer = container;
        else          mFeedContainer   = container;

        // The WebView's parent is Capacitor's CoordinatorLayout, which keeps a gravity only from
        // its own layout params.
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Any value other than "top" or "center", including null, places the view at the bottom.
        if ("top".equals(position))          lp.gravity = Gravity.TOP;
        else if ("center".equals(position))  lp.gravity = Gravity.CENTER;
        else                                 lp.gravity = Gravity.BOTTOM;

        container.setLayoutParams(lp);
        container.addView(adView);

        ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
        // Added as the parent's last child, so it draws above the WebView.
        parent.addView(container);
    }

    // ================== 信息流广告 (Feed/NativeExpress) ==================
    @PluginMethod
    public void showFeed(PluginCall call) {
        String adUnitId = call.getString("adUnitId");
        String position = call.getString("position", "bottom");
        // The height defaults to 200 dp. The width is always the full screen width, computed on
        // the UI thread below.
        float height = call.getFloat("height", 200f); // Default height in dp

        getActivity().runOnUiThread(() -> {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float widthDp = metrics.widthPixels / metrics.density;

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adUnitId)
                    .setExpressViewAcceptedSize(widthDp, height)
                    .build();

            getAdNative().loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    notifyError("feed", code, message, null, null);
                    if (call != null) call.reject(message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // An empty result returns without settling the call. Otherwise, the earlier
                    // feed is removed before the new ad is stored and attached.
                    if (ads == null || ads.isEmpty()) return;
                    hideFeedInternal();
                    mFeedAd = ads.get(0);
                    mFeedAd.render();
                    // Uses the feed slot of addAdViewToWindow, so a banner and a feed can be shown
                    // at the same time.
                    addAdViewToWindow(mFeedAd.getExpressAdView(), position, false);
                    if (call != null) call.resolve();
                }
            });
        });
    }

    @PluginMethod
    public void hideFeed(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            hideFeedInternal();
            if (call != null) call.resolve();
        });
    }

    private void hideFeedInternal() {
        // Mirrors hideBannerInternal: the container is removed from the WebView's parent and the
        // ad is destroyed, each step only if it is set.
        if (mFeedContainer != null) {
            ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
            parent.removeView(mFeedContainer);
            mFeedContainer = null;
        }
        if (mFeedAd != null) {
            mFeedAd.destroy();
            mFeedAd = null;
        }
    }

    /**
     * 销毁嵌入式信息流。嵌入需要原生宿主 View，请从原生界面调用
     * {@link GroMoreFeedEmbedHelper#loadInto}；{@link #embedFeedInContainer} 在此处直接 reject 并附说明。
     */
    @PluginMethod
    public void destroyEmbeddedFeed(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Runs on the UI thread and resolves after the helper's destroy call returns.
            jsEmbeddedFeedHelper.destroy();
            call.resolve();
        });
    }

    @PluginMethod
    public void embedFeedInContainer(PluginCall call) {
        // Always rejects, because this plugin has no native host View to embed into.
        call.reject("embedFeedInContainer requires native host View; use GroMoreFeedEmbedHelper.loadInto from native UI");
    }
}
