// Stand-in for the ads SDK (not rebuilt): a full-screen (interstitial) video shown as a
// full-screen panel.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public final class TTFullScreenVideoAd {

    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {}

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * onAdShow; after PLAY_MS onVideoComplete; then onAdClose on "Close". A tap on "Skip" before
     * PLAY_MS gives onSkippedVideo, onAdClose.
     */
    public void showFullScreenVideoAd(Activity activity) {
        StandInAdViews.playFullScreen(activity, new StandInAdViews.VideoEvents() {
            @Override
            public void shown() {
                listener.onAdShow();
            }

            @Override
            public void completed() {
                listener.onVideoComplete();
            }

            @Override
            public void skipped() {
                listener.onSkippedVideo();
            }

            @Override
            public void closed() {
                listener.onAdClose();
            }
        });
    }
}
