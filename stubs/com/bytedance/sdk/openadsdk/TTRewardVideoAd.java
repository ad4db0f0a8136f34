// Stand-in for the ads SDK (not rebuilt): a reward video that plays as a full-screen panel and
// grants the reward its slot asks for.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.HashMap;
import java.util.Map;

public final class TTRewardVideoAd {

    /** The stand-in has one kind of reward. */
    private static final int REWARD_TYPE = 0;

    private final AdSlot adSlot;
    private final StandInMediationManager mediationManager;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot adSlot) {
        this.adSlot = adSlot;
        this.mediationManager = new StandInMediationManager(adSlot, "reward_video");
    }

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onSkippedVideo();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    /** The user id and media extra the slot was loaded with. */
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("user_id", adSlot.userId);
        info.put("media_extra", adSlot.mediaExtra);
        return info;
    }

    /**
     * On a missing or finishing activity only onVideoError fires. Otherwise: onAdShow; after
     * PLAY_MS onVideoComplete, onRewardArrived, onRewardVerify; then onAdClose on "Close". A tap on
     * "Skip" before PLAY_MS gives onSkippedVideo, onAdClose and no reward.
     */
    public void showRewardVideoAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            StandInAdViews.mainHandler().post(() -> listener.onVideoError());
            return;
        }
        StandInAdViews.playFullScreen(activity, new StandInAdViews.VideoEvents() {
            @Override
            public void shown() {
                mediationManager.shown = true;
                listener.onAdShow();
            }

            @Override
            public void completed() {
                listener.onVideoComplete();
                Bundle reward = new Bundle();
                reward.putInt("reward_amount", adSlot.rewardAmount());
                reward.putString("reward_name", adSlot.rewardName());
                reward.putString("user_id", adSlot.userId);
                reward.putString("media_extra", adSlot.mediaExtra);
                listener.onRewardArrived(true, REWARD_TYPE, reward);
                listener.onRewardVerify(true, adSlot.rewardAmount(), adSlot.rewardName(), 0, "");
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
