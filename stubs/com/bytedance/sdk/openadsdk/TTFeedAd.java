// Stand-in for the ads SDK (not rebuilt): a feed ad drawn as a light panel of the slot's express
// size.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public final class TTFeedAd {

    private final AdSlot adSlot;
    private final StandInMediationManager mediationManager;
    private final FrameLayout view;
    private MediationExpressRenderListener listener;
    private boolean destroyed;

    TTFeedAd(Context context, AdSlot adSlot) {
        this.adSlot = adSlot;
        this.mediationManager = new StandInMediationManager(adSlot, "feed");
        this.view = StandInAdViews.expressPanel(context, adSlot, null);
    }

    /** The stand-in's ads download nothing, so the activity is not needed. */
    public void setActivityForDownloadApp(Activity activity) {}

    public MediationNativeManager getMediationManager() {
        return mediationManager;
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.listener = listener;
    }

    /**
     * On the main thread: onRenderSuccess with the slot's size in dp, then onAdShow; or onRenderFail
     * when that size is not positive. Nothing fires after destroy() or without a listener.
     */
    public void render() {
        StandInAdViews.mainHandler().post(() -> {
            if (destroyed || listener == null) return;
            CSJAdError error = TTAdNative.renderError(adSlot);
            if (error != null) {
                listener.onRenderFail(view, error.getMsg(), error.code);
                return;
            }
            listener.onRenderSuccess(view, adSlot.expressWidthDp, adSlot.expressHeightDp, true);
            listener.onAdShow();
        });
    }

    public View getAdView() {
        return view;
    }

    public void destroy() {
        destroyed = true;
    }
}
