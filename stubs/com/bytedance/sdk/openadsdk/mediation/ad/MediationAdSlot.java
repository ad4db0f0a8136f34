// Stand-in for the ads SDK (not rebuilt): mediation part of an ad request; the reward is used.
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationAdSlot {

    private int rewardAmount;
    private String rewardName;

    private MediationAdSlot() {}

    /** Read by the stand-in's reward ad. */
    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public static final class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        // The stand-in always reports its load info and plays no sound, so extras and the mute
        // switch are taken and not used.
        public Builder setExtraObject(String key, Object value) {
            return this;
        }

        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            slot.rewardAmount = rewardAmount;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            slot.rewardName = rewardName;
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
