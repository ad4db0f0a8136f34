// Stand-in for the ads SDK (not rebuilt): a splash shown as a dark panel with a "Skip" control
// that closes by itself after a countdown.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class CSJSplashAd {

    /** closeType values passed to onSplashAdClose. */
    static final int CLOSE_TYPE_SKIP = 1;
    static final int CLOSE_TYPE_COUNTDOWN_OVER = 2;

    private final StandInMediationManager mediationManager;
    private SplashAdListener listener;

    CSJSplashAd(AdSlot adSlot) {
        this.mediationManager = new StandInMediationManager(adSlot, "splash");
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    /**
     * Fills the container and fires onSplashAdShow. A tap on "Skip" closes with CLOSE_TYPE_SKIP;
     * otherwise after PLAY_MS it closes with CLOSE_TYPE_COUNTDOWN_OVER, unless the app has taken
     * the splash off screen by then. Removing the views is left to the app.
     */
    public void showSplashView(ViewGroup container) {
        Handler handler = StandInAdViews.mainHandler();
        handler.post(() -> {
            Context context = container.getContext();
            TextView skip = StandInAdViews.control(context, "Skip");
            FrameLayout splash = StandInAdViews.panel(context, true, skip);
            Runnable countdownOver = () -> {
                if (splash.getParent() != null) {
                    listener.onSplashAdClose(this, CLOSE_TYPE_COUNTDOWN_OVER);
                }
            };
            skip.setOnClickListener(v -> {
                handler.removeCallbacks(countdownOver);
                listener.onSplashAdClose(this, CLOSE_TYPE_SKIP);
            });
            container.addView(splash, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onSplashAdShow(this);
            handler.postDelayed(countdownOver, StandInAdViews.PLAY_MS);
        });
    }
}
