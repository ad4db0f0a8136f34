// Stand-in for the ads SDK (not rebuilt): loads ads and hands them to the listener on the main
// thread.
//
// Failure rule: a load fails through onError / onSplashLoadFail with
//   1001 "SDK not started" when TTAdSdk.start has not succeeded yet, or
//   1002 "unknown ad unit id: <id>" when the ad unit id (code id) is null, blank, or starts with
//        "invalid" or "YOUR_" (an unfilled placeholder), case as written.
// Any other ad unit id fills. An express view (banner, feed, splash) whose accepted width or
// height is not positive loads but fails to render: 1003 "cannot render express size WxH".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TTAdNative {

    static final int ERROR_SDK_NOT_STARTED = 1001;
    static final int ERROR_UNKNOWN_AD_UNIT = 1002;
    static final int ERROR_RENDER = 1003;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError error);
        void onSplashRenderSuccess(CSJSplashAd ad);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        StandInAdViews.mainHandler().post(() -> {
            CSJAdError error = loadError(adSlot);
            if (error != null) {
                listener.onError(error.code, error.getMsg());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(adSlot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        StandInAdViews.mainHandler().post(() -> {
            CSJAdError error = loadError(adSlot);
            if (error != null) {
                listener.onError(error.code, error.getMsg());
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    /** The stand-in answers at once, so the timeout is never reached. */
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeoutMs) {
        StandInAdViews.mainHandler().post(() -> {
            CSJAdError error = loadError(adSlot);
            if (error != null) {
                listener.onSplashLoadFail(error);
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(adSlot);
            listener.onSplashLoadSuccess(ad);
            CSJAdError renderError = renderError(adSlot);
            if (renderError != null) {
                listener.onSplashRenderFail(ad, renderError);
            } else {
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    /** A banner is a native express ad in the stand-in. */
    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadNativeExpressAd(adSlot, listener);
    }

    /** Gives the slot's ad count of ads, at least one. */
    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        StandInAdViews.mainHandler().post(() -> {
            CSJAdError error = loadError(adSlot);
            if (error != null) {
                listener.onError(error.code, error.getMsg());
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, adSlot.adCount); i++) {
                ads.add(new TTNativeExpressAd(context, adSlot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
        StandInAdViews.mainHandler().post(() -> {
            CSJAdError error = loadError(adSlot);
            if (error != null) {
                listener.onError(error.code, error.getMsg());
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, adSlot.adCount); i++) {
                ads.add(new TTFeedAd(context, adSlot));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    private static CSJAdError loadError(AdSlot adSlot) {
        if (!TTAdSdk.started) {
            return new CSJAdError(ERROR_SDK_NOT_STARTED, "SDK not started");
        }
        String id = adSlot.codeId;
        if (id == null || id.trim().isEmpty() || id.startsWith("invalid") || id.startsWith("YOUR_")) {
            return new CSJAdError(ERROR_UNKNOWN_AD_UNIT, "unknown ad unit id: " + id);
        }
        return null;
    }

    static CSJAdError renderError(AdSlot adSlot) {
        if (adSlot.expressWidthDp > 0 && adSlot.expressHeightDp > 0) {
            return null;
        }
        return new CSJAdError(ERROR_RENDER,
                "cannot render express size " + adSlot.expressWidthDp + "x" + adSlot.expressHeightDp);
    }
}
