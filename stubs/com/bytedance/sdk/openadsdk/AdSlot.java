// Stand-in for the ads SDK (not rebuilt): one ad request as the app builds it.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {

    String codeId;
    String userId;
    String mediaExtra;
    MediationAdSlot mediationAdSlot;
    float expressWidthDp;
    float expressHeightDp;
    /** True once an express view size was given; a feed ad is express only then. */
    boolean express;
    int adCount = 1;

    private AdSlot() {}

    /** The reward the slot asks for; 0 when its mediation slot sets none. */
    int rewardAmount() {
        return mediationAdSlot != null ? mediationAdSlot.getRewardAmount() : 0;
    }

    String rewardName() {
        return mediationAdSlot != null ? mediationAdSlot.getRewardName() : null;
    }

    public static final class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            slot.mediaExtra = mediaExtra;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            slot.mediationAdSlot = mediationAdSlot;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.expressWidthDp = widthDp;
            slot.expressHeightDp = heightDp;
            slot.express = true;
            return this;
        }

        /** The stand-in draws views, not images, so the image size is not used. */
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
