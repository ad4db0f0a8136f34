// Stand-in for the ads SDK (not rebuilt): mediation facts of a loaded ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.List;

public interface MediationBaseManager {
    List<MediationAdLoadInfo> getAdLoadInfo();
    /** Null until the ad has been shown. */
    MediationAdEcpmInfo getShowEcpm();
}
