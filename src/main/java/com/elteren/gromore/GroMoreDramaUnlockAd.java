/*
 * Unlocks a drama episode by first fetching a server-issued extra string on a background thread,
 * then loading and showing a mediated rewarded video on the UI thread with that extra attached. Ad
 * units in REWARD_IDS are tried in order, and a load error moves on to the next unit; when every
 * unit has failed, the last recorded error is appended to the failure reason. Each shown ad gets
 * its own DramaRewardSession, which settles at most once. It reports onRewardVerified on a reward
 * signal or on a long enough watch, and onFailed otherwise. show is the only public entry point.
 */
package com.elteren.gromore;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Drama episode unlock — 聚合 rewarded ad @ CSJ 104142915 / 104142548. */
public final class GroMoreDramaUnlockAd {
    private static final String TAG = "GroMoreDramaUnlock";
    private static final String API_PREPARE = "https://api.app.example/api/drama-prepare";
    /**
     * Serves two roles: it is appended to the user id sent to the ad network, and it is the reward
     * amount used when none can be read from the extra.
     */
    private static final int FIXED_POINTS = 10;
    /**
     * A close or skip unlocks without a completed video once this much time has passed since
     * onAdShow.
     */
    private static final long MIN_REWARD_WATCH_MS = 10_000L;
    /**
     * Delay between a close or skip and the unlock decision; a reward callback arriving within it
     * settles success first and cancels the pending decision.
     */
    private static final long CLOSE_UNLOCK_DELAY_MS = 800L;
    /**
     * Measured from the start of each load attempt; after it, a loaded but not yet cached ad is
     * shown anyway.
     */
    private static final long REWARD_CACHE_WAIT_MS = 8_000L;

    private static final String[] REWARD_IDS = new String[]{"104142915", "104142548"};

    /**
     * A single thread, so prepare requests from repeated show calls run one after another.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Shared by all attempts: cleared by each show call and overwritten by every load error, so it
     * holds only the most recent error text.
     */
    private static String lastLoadError = "";

    public interface Callback {
        void onAdShow(String ecpm);
        void onRewardVerified(String ecpm);
        void onFailed(String reason);
    }

    private GroMoreDramaUnlockAd() {}

    /**
     * Invalid input or an SDK that is not ready fails synchronously on the caller's thread.
     * Otherwise the network call runs on EXEC and loading continues on the UI thread.
     */
    public static void show(Activity activity, long userId, Callback callback) {
        if (activity == null || userId <= 0) {
            fail(callback, "invalid activity or uid");
            return;
        }
        if (!GroMoreAdState.isSdkReady()) {
            fail(callback, "GroMore SDK not ready");
            return;
        }
        lastLoadError = "";
        // The prepare request blocks, so it stays off the UI thread; on failure, fail runs on the
        // executor thread, while success hops to the UI thread starting at slot 0.
        EXEC.execute(() -> {
            String extra = fetchPrepareExtra(userId);
            if (extra == null) {
                fail(callback, "drama-prepare failed");
                return;
            }
            activity.runOnUiThread(() -> tryLoadAndShow(activity, userId, extra, callback, 0));
        });
    }

    /**
     * Recursive fallback over REWARD_IDS: onError calls back in with slotIndex + 1, so with two
     * ids a second error reaches index 2 and reports the combined failure.
     */
    private static void tryLoadAndShow(Activity activity, long userId, String extra, Callback callback, int slotIndex) {
        if (slotIndex >= REWARD_IDS.length) {
            String err = lastLoadError.isEmpty()
                    ? "all drama reward ad units failed"
                    : "all drama reward ad units failed | " + lastLoadError;
            fail(callback, err);
            return;
        }
        String adUnitId = REWARD_IDS[slotIndex];
        // For example, userId 42 becomes "42:10".
        String adnUserId = userId + ":" + FIXED_POINTS;
        int rewardAmount = inferRewardAmountFromExtra(extra);
        Log.i(TAG, "load start id=" + adUnitId + " userId=" + adnUserId + " rewardAmount=" + rewardAmount);

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setUserID(adnUserId)
                .setMediaExtra(extra)
                .setMediationAdSlot(buildMediationSlot(extra, rewardAmount))
                .setExpressViewAcceptedSize(500, 500)
                .build();

        // These are single-element arrays because the lambdas and the listener can only capture
        // effectively final locals. They are per attempt and touched on the UI thread, so a failed
        // attempt's flags never leak into the next slot.
        final boolean[] loaded = new boolean[]{false};
        final boolean[] cached = new boolean[]{false};
        final boolean[] shown = new boolean[]{false};
        final TTRewardVideoAd[] pendingAd = new TTRewardVideoAd[]{null};

        // Shows only when the ad is both loaded and cached, and only once; it is called from the
        // load, cache and timeout paths in whatever order those fire.
        Runnable showWhenReady = () -> {
            if (!loaded[0] || !cached[0] || shown[0]) {
                return;
            }
            TTRewardVideoAd ad = pendingAd[0];
            if (ad == null) {
                return;
            }
            shown[0] = true;
            bindAndShow(activity, ad, callback);
        };

        // The timer is armed before loading begins. If the ad loaded at 3 s but was never cached,
        // it is shown at 8 s as if cached; if nothing has loaded by 8 s, the timer does nothing.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (loaded[0] && !cached[0]) {
                Log.w(TAG, "cache wait timeout id=" + adUnitId + ", proceed with load-only");
                cached[0] = true;
                showWhenReady.run();
            }
        }, REWARD_CACHE_WAIT_MS);

        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                // Record the error before recursing, so that the final all-failed message carries
                // the last unit's code and message.
                lastLoadError = "code=" + code + " msg=" + msg;
                Log.e(TAG, "load failed id=" + adUnitId + " " + lastLoadError);
                tryLoadAndShow(activity, userId, extra, callback, slotIndex + 1);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // The ad is stored before the flag is set, so showWhenReady never sees loaded
                // without an ad.
                pendingAd[0] = ad;
                loaded[0] = true;
                Log.i(TAG, "onRewardVideoAdLoad ok id=" + adUnitId);
                showWhenReady.run();
            }

            @Override
            public void onRewardVideoCached() {
                cached[0] = true;
                showWhenReady.run();
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                cached[0] = true;
                showWhenReady.run();
            }
        });
    }

    /**
     * Reads the second colon-separated field of "p" in the extra JSON: {"p":"42:25"} yields 25. A
     * missing "p" splits into one part and yields 10, and a non-numeric field throws, is caught
     * and also yields 10.
     */
    private static int inferRewardAmountFromExtra(String extra) {
        if (extra == null || extra.isEmpty()) {
            return FIXED_POINTS;
        }
        try {
            JSONObject obj = new JSONObject(extra);
            String p = obj.optString("p", "");
            String[] parts = p.split(":");
            if (parts.length >= 2) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "inferRewardAmountFromExtra failed", e);
        }
        return FIXED_POINTS;
    }

    /**
     * The interaction listener is attached before showRewardVideoAd, so the first events already
     * reach the new session; every event except the bar click is forwarded.
     */
    private static void bindAndShow(Activity activity, TTRewardVideoAd ad, Callback callback) {
        DramaRewardSession session = new DramaRewardSession(activity, ad, callback);
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() { session.onAdShow(); }

            @Override public void onVideoComplete() { session.onVideoComplete(); }

            @Override public void onVideoError() { session.onVideoError(); }

            @Override public void onSkippedVideo() { session.onSkippedVideo(); }

            @Override public void onAdClose() { session.onAdClose(); }

            @Override
            public void onAdVideoBarClick() {}

            // Only the verify flag and the code and message are forwarded; the SDK's reward amount
            // and name are not used.
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                session.onRewardVerify(rewardVerify, code, msg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                session.onRewardArrived(isRewardValid, rewardType);
            }
        });
        ad.showRewardVideoAd(activity);
    }

    /**
     * The extra is passed both as media data on the AdSlot and here as the "gromoreExtra" object.
     * A non-positive reward amount leaves the builder's amount unset.
     */
    private static MediationAdSlot buildMediationSlot(String extra, int rewardAmount) {
        MediationAdSlot.Builder builder = new MediationAdSlot.Builder();
        GroMoreAdDiagnostics.enableAdnLoadErrorDetail(builder);
        if (extra != null && !extra.isEmpty()) {
            builder.setExtraObject("gromoreExtra", extra);
        }
        if (rewardAmount > 0) {
            builder.setRewardAmount(rewardAmount);
        }
        builder.setRewardName("Points");
        return builder.build();
    }

    /**
     * Tracks one displayed ad and decides its outcome. Either a reward callback or a delayed check
     * after close or skip settles it, and the settled flag makes the first decision final.
     */
    private static final class DramaRewardSession {
        private final Activity activity;
        private final TTRewardVideoAd ad;
        private final Callback callback;
        private final AtomicBoolean settled = new AtomicBoolean(false);
        private final AtomicBoolean adShown = new AtomicBoolean(false);
        private final AtomicBoolean videoCompleted = new AtomicBoolean(false);
        /**
         * Stays 0 until onAdShow, which makes watchedMs report 0 before the ad is shown.
         */
        private long adShowTimeMs;
        private Runnable closeUnlockRunnable;
        /**
         * Captured when the close or skip happens, so the 800 ms decision delay is not counted as
         * watch time.
         */
        private long dismissWatchedMs;
        private String latestEcpm = "";

        DramaRewardSession(Activity activity, TTRewardVideoAd ad, Callback callback) {
            this.activity = activity;
            this.ad = ad;
            this.callback = callback;
        }

        void onAdShow() {
            adShown.set(true);
            adShowTimeMs = System.currentTimeMillis();
            latestEcpm = readEcpm(ad);
            Log.i(TAG, "onAdShow ecpm=" + latestEcpm);
            callback.onAdShow(latestEcpm);
        }

        void onVideoComplete() {
            videoCompleted.set(true);
            Log.i(TAG, "onVideoComplete watchedMs=" + watchedMs());
        }

        void onSkippedVideo() {
            Log.w(TAG, "onSkippedVideo watchedMs=" + watchedMs() + " videoCompleted=" + videoCompleted.get());
            scheduleDismissUnlock("onSkippedVideo");
        }

        /**
         * Fails at once, with no delay, and cancels any pending close decision; this does nothing
         * if the session has already settled.
         */
        void onVideoError() {
            cancelCloseUnlock();
            fail("reward video play error");
        }

        /**
         * A close before onAdShow fails immediately, because no watch time exists to judge.
         */
        void onAdClose() {
            if (settled.get()) {
                return;
            }
            if (!adShown.get()) {
                fail("ad closed before show");
                return;
            }
            Log.i(TAG, "onAdClose watchedMs=" + watchedMs());
            scheduleDismissUnlock("onAdClose");
        }

        /**
         * The eCPM is re-read at reward time, so the success callback carries the value current
         * then rather than the one from onAdShow.
         */
        void onRewardVerify(boolean rewardVerify, int code, String msg) {
            Log.d(TAG, "onRewardVerify verify=" + rewardVerify + " code=" + code + " msg=" + msg);
            if (rewardVerify && !settled.get()) {
                latestEcpm = readEcpm(ad);
                succeed("onRewardVerify");
            }
        }

        void onRewardArrived(boolean valid, int rewardType) {
            Log.d(TAG, "onRewardArrived valid=" + valid + " type=" + rewardType);
            if (valid && !settled.get()) {
                latestEcpm = readEcpm(ad);
                succeed("onRewardArrived");
            }
        }

        /**
         * A second dismissal replaces the first. A skip at 4 s followed by a close at 6 s
         * re-measures watch time as 6000 ms, and only the last decision runs.
         */
        private void scheduleDismissUnlock(String reason) {
            if (settled.get() || !adShown.get()) {
                return;
            }
            cancelCloseUnlock();
            dismissWatchedMs = watchedMs();
            closeUnlockRunnable = () -> finishAfterDismiss(reason);
            postDelayed(closeUnlockRunnable, CLOSE_UNLOCK_DELAY_MS);
        }

        /**
         * Decides from the time captured at dismissal: 12000 ms unlocks, while 6000 ms fails
         * unless the video completed.
         */
        private void finishAfterDismiss(String reason) {
            if (settled.get()) {
                return;
            }
            long watchedMs = dismissWatchedMs;
            if (shouldUnlock(watchedMs)) {
                succeed(reason + " watchedMs=" + watchedMs);
            } else {
                fail("reward video skipped watchedMs=" + watchedMs);
            }
        }

        private boolean shouldUnlock(long watchedMs) {
            return videoCompleted.get() || watchedMs >= MIN_REWARD_WATCH_MS;
        }

        private long watchedMs() {
            if (adShowTimeMs <= 0) {
                return 0L;
            }
            return System.currentTimeMillis() - adShowTimeMs;
        }

        /**
         * compareAndSet lets only the first of succeed and fail reach the callback; later calls
         * return silently.
         */
        private void succeed(String via) {
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            cancelCloseUnlock();
            if (latestEcpm == null) {
                latestEcpm = "";
            }
            Log.i(TAG, "unlock ok source=" + via + " ecpm=" + latestEcpm);
            callback.onRewardVerified(latestEcpm);
        }

        private void fail(String reason) {
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            cancelCloseUnlock();
            Log.e(TAG, reason);
            callback.onFailed(reason);
        }

        /**
         * The runnable is removed from the decor view's queue and the reference dropped, so a
         * stale decision cannot fire after settlement.
         */
        private void cancelCloseUnlock() {
            if (closeUnlockRunnable != null) {
                activity.getWindow().getDecorView().removeCallbacks(closeUnlockRunnable);
                closeUnlockRunnable = null;
            }
        }

        private void postDelayed(Runnable runnable, long delayMs) {
            activity.getWindow().getDecorView().postDelayed(runnable, delayMs);
        }
    }

    /**
     * Returns the "extra" field from a JSON reply, or null on a non-200 status, "success" not
     * true, a missing field or any exception. A system property can replace the base endpoint, and
     * the uid is appended as a query parameter.
     */
    private static String fetchPrepareExtra(long userId) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("privalix.dramaPrepareUrl", API_PREPARE) + "?uid=" + userId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) {
                Log.e(TAG, "drama-prepare HTTP " + conn.getResponseCode());
                return null;
            }
            // Lines are joined without separators before JSON parsing.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            JSONObject obj = new JSONObject(sb.toString());
            if (!obj.optBoolean("success", false)) {
                return null;
            }
            return obj.optString("extra", null);
        } catch (Exception e) {
            Log.e(TAG, "drama-prepare request failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Any Throwable, a missing mediation manager or a missing eCPM info or value yields an empty
     * string rather than null.
     */
    private static String readEcpm(TTRewardVideoAd ad) {
        try {
            if (ad == null || ad.getMediationManager() == null) {
                return "";
            }
            MediationAdEcpmInfo info = ad.getMediationManager().getShowEcpm();
            if (info == null) {
                return "";
            }
            String ecpm = info.getEcpm();
            return ecpm != null ? ecpm : "";
        } catch (Throwable t) {
            Log.w(TAG, "readEcpm failed", t);
            return "";
        }
    }

    /**
     * Unlike the session's fail, this one has no settlement guard, so every caller returns right
     * after calling it.
     */
    private static void fail(Callback callback, String reason) {
        Log.e(TAG, reason);
        callback.onFailed(reason);
    }
}
