// Stand-in for the ads SDK (not rebuilt): mediation facts of one stand-in ad.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdLoadInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.Collections;
import java.util.List;

/**
 * The stand-in fills every ad from one source, so the load info is that source's entry with no
 * error. A shown ad is priced at its slot's reward amount (0 when the slot sets none).
 */
final class StandInMediationManager implements MediationNativeManager {

    private static final String SOURCE_NAME = "stand-in";

    private final AdSlot adSlot;
    private final String adType;
    /** Set when the ad is shown; there is no show eCPM before that. */
    boolean shown;

    StandInMediationManager(AdSlot adSlot, String adType) {
        this.adSlot = adSlot;
        this.adType = adType;
    }

    @Override
    public List<MediationAdLoadInfo> getAdLoadInfo() {
        return Collections.singletonList(new MediationAdLoadInfo() {
            @Override
            public String getAdnName() {
                return SOURCE_NAME;
            }

            @Override
            public int getErrCode() {
                return 0;
            }

            @Override
            public String getErrMsg() {
                return "";
            }

            @Override
            public String getMediationRit() {
                return adSlot.codeId;
            }

            @Override
            public String getAdType() {
                return adType;
            }
        });
    }

    @Override
    public MediationAdEcpmInfo getShowEcpm() {
        if (!shown) return null;
        String ecpm = String.valueOf(adSlot.rewardAmount());
        return () -> ecpm;
    }

    @Override
    public boolean isExpress() {
        return adSlot.express;
    }
}
