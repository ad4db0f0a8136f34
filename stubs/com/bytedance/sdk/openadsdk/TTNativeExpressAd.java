// Stand-in for the ads SDK (not rebuilt): a banner or feed express ad drawn as a light panel of the
// slot's size with a "Close" control.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTNativeExpressAd {

    /** The interaction type onAdShow reports: the stand-in's ads open nothing. */
    private static final int INTERACTION_TYPE_NONE = 0;

    private final AdSlot adSlot;
    private final FrameLayout view;
    private AdInteractionListener listener;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot adSlot) {
        this.adSlot = adSlot;
        TextView close = StandInAdViews.control(context, "Close");
        // Without a listener the tap has no one to tell; removing the view is the app's part.
        close.setOnClickListener(v -> {
            if (listener != null) listener.onAdDismiss();
        });
        this.view = StandInAdViews.expressPanel(context, adSlot, close);
    }

    public interface AdInteractionListener {
        void onRenderSuccess(View view, float width, float height);
        void onRenderFail(View view, String msg, int code);
        void onAdShow(View view, int type);
        void onAdClicked(View view, int type);
        void onAdDismiss();
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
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
            listener.onRenderSuccess(view, adSlot.expressWidthDp, adSlot.expressHeightDp);
            listener.onAdShow(view, INTERACTION_TYPE_NONE);
        });
    }

    public View getExpressAdView() {
        return view;
    }

    public void destroy() {
        destroyed = true;
    }
}
