/*
 * Loads one express feed ad into a caller-supplied container: loadInto clears it and posts the
 * load, startLoad initializes the SDK if needed, requestFeedAd loads, renderFeedAd renders, and
 * attachAdView adds the view. A request counter, bumped by destroy, which loadInto also calls,
 * invalidates queued loads and late load results that captured an older value. At most one ad is
 * held in feedAd, released by destroy. Failures report their own codes: -1 for a missing id, -2
 * for init failure, -3 for an empty list, -4 for a null view and -8 for a non-express ad;
 * otherwise the SDK's own codes pass through.
 */
package com.elteren.gromore;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.List;

public final class GroMoreFeedEmbedHelper {
    private static final String TAG = "GroMoreFeedEmbed";
    /**
     * Used for fallback heights: a 360 dp width gives about 202.4 dp, and 1080 px gives about 607
     * px.
     */
    private static final float SLOT_ASPECT_HEIGHT_RATIO = 0.56231886F;

    public interface Callback {
        void onRendered();
        void onFailed(int code, String reason);
    }

    /**
     * Set as soon as rendering starts, so destroy releases it even when rendering then fails.
     */
    private TTFeedAd feedAd;
    /** Counts loadInto and destroy() calls; a queued load runs only while no later one came. */
    private int requests;

    public void loadInto(Context context,
                         ViewGroup container,
                         String adUnitId,
                         float widthDp,
                         float heightDp,
                         Callback callback) {
        // Bumps the counter first, so any load posted or in flight from an earlier call is
        // ignored.
        destroy();
        container.removeAllViews();
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            callback.onFailed(-1, "adUnitId missing");
            return;
        }
        // If loadInto runs twice before the posted task executes, the first task sees a newer
        // count and does nothing.
        int request = requests;
        container.post(() -> {
            if (request == requests) startLoad(context, container, adUnitId.trim(), widthDp, heightDp, callback);
        });
    }

    private void startLoad(Context context,
                           ViewGroup container,
                           String adUnitId,
                           float widthDp,
                           float heightDp,
                           Callback callback) {
        Context appContext = context.getApplicationContext();
        if (!GroMoreAdState.isSdkReady()) {
            // On success this re-enters startLoad, which now finds the SDK ready and requests the
            // ad; on failure it reports -2.
            GroMoreAdState.ensureSdkInitialized(appContext, "YOUR_GROMORE_APP_ID", false,
                    new GroMoreAdState.InitCallback() {
                        @Override
                        public void onSuccess() {
                            startLoad(context, container, adUnitId, widthDp, heightDp, callback);
                        }

                        @Override
                        public void onFail(String message) {
                            Log.e(TAG, "step=recognition-feed-ad sdkInitFailed reason=" + message);
                            callback.onFailed(-2, message);
                        }
                    });
            return;
        }
        requestFeedAd(context, container, adUnitId, widthDp, heightDp, callback);
    }

    private void requestFeedAd(Context context,
                               ViewGroup container,
                               String adUnitId,
                               float widthDp,
                               float heightDp,
                               Callback callback) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // !(x > 0) also catches NaN. Screen width 1080 px at density 3.0 gives 360 dp, and the
        // height then defaults to about 202.4 dp.
        if (!(widthDp > 0)) {
            widthDp = dm.widthPixels / dm.density;
        }
        if (!(heightDp > 0)) {
            heightDp = widthDp * SLOT_ASPECT_HEIGHT_RATIO;
        }

        MediationAdSlot.Builder mediationBuilder = new MediationAdSlot.Builder().setMuted(true);
        GroMoreAdDiagnostics.enableAdnLoadErrorDetail(mediationBuilder);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setMediationAdSlot(mediationBuilder.build())
                .build();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // Captured again here, because a destroy between the post and the load must still
        // invalidate this load's result.
        int request = requests;
        Log.i(TAG, "step=recognition-feed-ad loadBegin api=loadFeedAd adUnitId=" + adUnitId
                + " expressSize=" + widthDp + "x" + heightDp);
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                // A superseded error is dropped without calling back.
                if (request != requests) {
                    return;
                }
                String detail = buildFeedFailMessage(code, message, null);
                // 44406 gets an extra hint log only; it is reported like any other code.
                if (code == 44406) {
                    Log.w(TAG, "step=recognition-feed-ad hint=stale-mediation-config "
                            + "action=export-site_config-from-GroMore-console-to-assets");
                }
                Log.w(TAG, "step=recognition-feed-ad noFill adUnitId=" + adUnitId
                        + " code=" + code + " reason=" + detail);
                callback.onFailed(code, detail);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // A later loadInto or destroy() supersedes this result; its ads are released unused.
                if (request != requests) {
                    if (ads != null) {
                        for (TTFeedAd ad : ads) {
                            if (ad != null) {
                                ad.destroy();
                            }
                        }
                    }
                    return;
                }
                if (ads == null || ads.isEmpty()) {
                    callback.onFailed(-3, "empty feed list");
                    return;
                }
                // Only the first ad is used, matching setAdCount(1).
                renderFeedAd(context, container, ads.get(0), callback);
            }
        });
    }

    private void renderFeedAd(Context context, ViewGroup container, TTFeedAd ttFeedAd, Callback callback) {
        this.feedAd = ttFeedAd;
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            feedAd.setActivityForDownloadApp(activity);
        }

        MediationNativeManager mediationManager = feedAd.getMediationManager();
        // Only express ads are rendered; anything else fails with -8 and stays held until destroy.
        if (mediationManager == null || !mediationManager.isExpress()) {
            callback.onFailed(-8, "non-express feed not supported in recognition slot");
            return;
        }

        feedAd.setExpressRenderListener(renderListener(container, callback));
        feedAd.render();
    }

    private MediationExpressRenderListener renderListener(ViewGroup container, Callback callback) {
        return new MediationExpressRenderListener() {
            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onRenderSuccess(View sdkView, float width, float height, boolean expressFlag) {
                View renderView = sdkView;
                // Falls back to the ad's own view when the render callback passes none.
                if (renderView == null && feedAd != null) {
                    renderView = feedAd.getAdView();
                }
                if (renderView == null) {
                    callback.onFailed(-4, "feed ad view null after render");
                    return;
                }
                attachAdView(container, renderView, width, height);
                callback.onRendered();
            }

            @Override
            public void onRenderFail(View view, String msg, int errorCode) {
                Log.w(TAG, "step=recognition-feed-ad renderFail code=" + errorCode + " reason=" + msg);
                callback.onFailed(errorCode, msg);
            }
        };
    }

    /**
     * The layout width is always MATCH_PARENT; widthPx only feeds the last height fallback. Height
     * comes from the SDK height (200 dp at density 3 gives 600 px), else the container height,
     * else widthPx times the ratio.
     */
    private static void attachAdView(ViewGroup container, View adView, float sdkWidthDp, float sdkHeightDp) {
        // Android rejects adding a view that already has a parent, so the view is removed from any
        // previous one first.
        detachFromParent(adView);
        container.removeAllViews();
        float density = container.getResources().getDisplayMetrics().density;
        int widthPx = container.getWidth() > 0
                ? container.getWidth()
                : Math.round((sdkWidthDp > 0 ? sdkWidthDp : container.getResources().getDisplayMetrics().widthPixels / density) * density);
        int heightPx;
        if (sdkHeightDp > 0) {
            heightPx = Math.round(sdkHeightDp * density);
        } else if (container.getHeight() > 0) {
            heightPx = container.getHeight();
        } else {
            heightPx = Math.round(widthPx * SLOT_ASPECT_HEIGHT_RATIO);
            Log.i(TAG, "step=recognition-feed-ad useLayoutHeight heightPx=" + heightPx + " widthPx=" + widthPx);
        }
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx,
                Gravity.TOP);
        container.addView(adView, lp);
    }

    /**
     * With a null ad, nothing is passed to the diagnostics formatter, and the SDK message is
     * returned alone when the formatter yields nothing.
     */
    private static String buildFeedFailMessage(int code, String message, TTFeedAd ad) {
        String details = GroMoreAdDiagnostics.formatLoadInfoList(
                ad != null && ad.getMediationManager() != null ? ad.getMediationManager().getAdLoadInfo() : null);
        if (details == null || details.isEmpty()) {
            return message;
        }
        Log.w(TAG, "step=recognition-feed-ad adnDetails " + details);
        return message + " | Details: " + details;
    }

    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Drops a queued load; releases nothing when no ad is held, so repeated calls are harmless.
     */
    public void destroy() {
        requests++;
        if (feedAd == null) {
            return;
        }
        feedAd.destroy();
        feedAd = null;
    }
}
