// Stand-in for the ads SDK (not rebuilt): how one ad source answered a load.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationAdLoadInfo {
    String getAdnName();
    int getErrCode();
    String getErrMsg();
    String getMediationRit();
    String getAdType();
}
