// Stand-in for the short-drama SDK (not rebuilt): what the app hands in to unlock an episode by its own ad.
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;

import java.util.Map;

public interface IDJXDramaUnlockListener {

    /** Why an unlock flow ended without an unlock; a null status is success. */
    enum UnlockErrorStatus {
        AD_ERROR,
        REWARD_NOT_VERIFIED,
        CANCELED
    }

    interface UnlockCallback {
        void onConfirm(DJXDramaUnlockInfo info);
    }

    /** The first of onRewardVerify and onError decides the flow; onShow only reports. */
    interface CustomAdCallback {
        void onShow(String ecpm);
        void onRewardVerify(DJXRewardAdResult result);
        void onError();
    }

    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, ?> ext);

    void showCustomAd(DJXDrama drama, CustomAdCallback callback);

    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus status, Map<String, ?> ext);
}
