/*
 * Turns ad mediation load failures into readable diagnostics. A slot builder can be flagged so the
 * SDK reports per-ADN load errors. When a reward video load fails, buildRewardLoadRejectMessage
 * logs the failure, pulls those per-ADN entries from the ad's mediation manager, serializes them
 * with formatLoadInfoList into a JSON array string, and appends that string to the error message.
 */
package com.elteren.gromore;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdLoadInfo;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.List;

/**
 * Diagnostics helpers: extended ADN load error reporting + formatted details.
 */
final class GroMoreAdDiagnostics {

    private static final String TAG = "GroMoreAdDiagnostics";

    /** Slot extra asking the SDK to report per-ADN load error details. */
    static final String KEY_SHOW_ADN_LOAD_ERROR_DETAIL = "show_adn_load_error_detail";

    private GroMoreAdDiagnostics() {
    }

    /**
     * Only changes the builder passed in, so it affects only slots built from that builder after
     * this call.
     */
    static void enableAdnLoadErrorDetail(MediationAdSlot.Builder slotBuilder) {
        slotBuilder.setExtraObject(KEY_SHOW_ADN_LOAD_ERROR_DETAIL, true);
    }

    /**
     * Returns null rather than "[]" for a null or empty list, and buildRewardLoadRejectMessage
     * treats that as having no details; one failed ADN yields a one-element array of its name,
     * code, message, rit and ad type.
     */
    static String formatLoadInfoList(List<MediationAdLoadInfo> loadInfos) {
        if (loadInfos == null || loadInfos.isEmpty()) return null;
        JSArray arr = new JSArray();
        for (MediationAdLoadInfo li : loadInfos) {
            JSObject obj = new JSObject();
            obj.put("adnName", li.getAdnName());
            obj.put("errCode", li.getErrCode());
            obj.put("errMsg", li.getErrMsg());
            obj.put("mediationRit", li.getMediationRit());
            obj.put("adType", li.getAdType());
            arr.put(obj);
        }
        return arr.toString();
    }

    /**
     * For example, msg "no fill" with recorded entries becomes "no fill | Details: [...]"; with a
     * null ad, a null manager or no entries, msg is returned unchanged.
     */
    static String buildRewardLoadRejectMessage(int code, String msg, TTRewardVideoAd ad) {
        Log.e(TAG, "Reward load onError code=" + code + ", msg=" + msg);
        String details = null;
        if (ad != null && ad.getMediationManager() != null) {
            details = formatLoadInfoList(ad.getMediationManager().getAdLoadInfo());
        }
        if (details != null && !details.isEmpty()) {
            Log.e(TAG, "Reward load ADN details: " + details);
            return msg + " | Details: " + details;
        }
        return msg;
    }
}
