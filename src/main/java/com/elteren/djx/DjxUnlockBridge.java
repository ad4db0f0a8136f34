/*
 * Routes a DJX drama unlock request to a GroMore rewarded ad and passes the ad's outcome back to
 * the DJX callback. registerCustomAd stores the callback under a new id in a shared pending map,
 * then either starts the ad through a relay or fails at once. It fails when there is no top
 * activity or no positive uid; it then removes the entry, shows an error dialog and calls onError.
 * The video layout fix is suspended while the ad runs, and the relay resumes it on reward or
 * failure. The uid is held in a static field, and in private preferences when it is set with a
 * context.
 */
package com.elteren.djx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.elteren.gromore.GroMoreDramaUnlockAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DJX 解锁桥接：把 DJX 的自定义解锁广告委托给 GroMore Drama 激励广告。
 * 保留 requestId 与 CustomAdCallback 的映射。
 */
public final class DjxUnlockBridge {

    private static final String TAG = "DjxUnlockBridge";
    private static final String PREF = "djx_unlock";
    private static final String KEY_UID = "uid";

    public interface Emitter {
        void emitShowCustomAd(String requestId);
        void emitUnlockFlowEnd(String requestId, boolean success, String errorMessage);
    }

    /**
     * Source of request ids: the first id is "djx-unlock-1", and incrementAndGet gives each call a
     * distinct number even across threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(0);
    /**
     * Callbacks still waiting for an outcome, keyed by request id. Entries leave on reward, on
     * failure, on the unavailable path, or through take.
     */
    private static final Map<String, IDJXDramaUnlockListener.CustomAdCallback> PENDING =
            new ConcurrentHashMap<>();
    /**
     * notifyUnlockFlowEnd reads this into a local first, so a concurrent setEmitter(null) cannot
     * turn into a null call.
     */
    private static volatile Emitter sEmitter;
    /**
     * Only positive values count as a uid. Zero means unset.
     */
    private static volatile long sUnlockUid;

    private DjxUnlockBridge() {
    }

    public static void setEmitter(Emitter emitter) {
        sEmitter = emitter;
    }

    /**
     * 设置解锁用的用户 uid（不持久化）。
     */
    public static void setUnlockUid(long uid) {
        // Passing a null context skips persistence, so the uid lasts only for this process.
        setUnlockUid(null, uid);
    }

    /**
     * 设置 uid；context 非空且 uid 有效时同时持久化。
     */
    public static void setUnlockUid(android.content.Context context, long uid) {
        // The field is overwritten even for zero or negative uids, which clears it in memory. The
        // stored preference is left as it was in that case.
        sUnlockUid = uid;
        if (uid > 0 && context != null) {
            Context app = context.getApplicationContext();
            // apply writes asynchronously. The static field already holds the value for this
            // process.
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_UID, uid)
                    .apply();
            Log.i(TAG, "unlock uid set=" + uid);
        }
    }

    /**
     * Returns the in-memory uid when it is positive, otherwise the stored one, caching a positive
     * stored value. For example, a fresh process with 42 stored returns 42 and sets the field,
     * while no stored key returns 0.
     */
    static long resolveUnlockUid(android.content.Context context) {
        if (sUnlockUid > 0) {
            return sUnlockUid;
        }
        if (context == null) {
            return 0;
        }
        long stored = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong(KEY_UID, 0);
        if (stored > 0) {
            sUnlockUid = stored;
        }
        return stored;
    }

    public static String registerCustomAd(IDJXDramaUnlockListener.CustomAdCallback callback) {
        String requestId = "djx-unlock-" + SEQ.incrementAndGet();
        // The callback is registered before the ad starts, so peek and take can find it while the
        // ad is showing.
        PENDING.put(requestId, callback);

        if (tryShowNativeUnlock(requestId, callback)) {
            return requestId;
        }

        // The top activity is read again here. The uid is re-resolved only when an activity
        // exists, otherwise the raw field is used.
        Activity errAct = DjxActivityTracker.getTopActivity();
        String reason = buildUnavailableReason(
                errAct,
                errAct != null
                        ? resolveUnlockUid(errAct.getApplicationContext())
                        : sUnlockUid);
        Log.e(TAG, "native unlock unavailable requestId=" + requestId + " " + reason);
        // Removed before onError so that take can no longer claim this id.
        PENDING.remove(requestId);
        if (errAct != null) {
            DjxUnlockErrorUi.show(errAct, reason);
        }
        callback.onError();
        // The id is returned even on failure, after the callback has already received onError.
        return requestId;
    }

    /**
     * Repeats the checks of tryShowNativeUnlock in the same order. The first two strings are ones
     * DjxUnlockErrorUi matches on.
     */
    private static String buildUnavailableReason(Activity act, long uid) {
        if (act == null) {
            return "no drama activity";
        }
        if (uid <= 0) {
            return "invalid unlock uid=" + uid;
        }
        return "native unlock unavailable";
    }

    private static boolean tryShowNativeUnlock(
            String requestId,
            IDJXDramaUnlockListener.CustomAdCallback callback) {
        // Returns false with no side effects when a precondition fails. True means the ad was
        // handed off and the relay now owns the outcome.
        Activity act = DjxActivityTracker.getTopActivity();
        if (act == null) {
            Log.w(TAG, "no drama activity for native unlock requestId=" + requestId);
            return false;
        }

        long uid = resolveUnlockUid(act.getApplicationContext());
        if (uid <= 0) {
            Log.w(TAG, "invalid unlock uid=" + uid + " requestId=" + requestId);
            return false;
        }

        Log.i(TAG, "native unlock start requestId=" + requestId + " uid=" + uid);
        // Suspended before the ad is shown so that layout passes leave the video views alone while
        // it is on screen.
        DjxVideoLayoutFix.setSuspended(true);
        GroMoreDramaUnlockAd.show(act, uid, new DramaUnlockRelay(requestId, callback));
        return true;
    }

    /**
     * Adapts the GroMore callbacks of one show call to the DJX callback for the same request id.
     */
    private static final class DramaUnlockRelay implements GroMoreDramaUnlockAd.Callback {
        private final String requestId;
        private final IDJXDramaUnlockListener.CustomAdCallback djxCallback;
        /**
         * Records whether onShow reached DJX, so a reward that arrives first can send onShow
         * before it.
         */
        private volatile boolean showNotified;

        DramaUnlockRelay(String requestId, IDJXDramaUnlockListener.CustomAdCallback djxCallback) {
            this.requestId = requestId;
            this.djxCallback = djxCallback;
        }

        @Override
        public void onAdShow(String ecpm) {
            showNotified = true;
            djxCallback.onShow(ecpm != null ? ecpm : "");
            Log.i(TAG, "djx onShow requestId=" + requestId + " ecpm=" + ecpm);
        }

        @Override
        public void onRewardVerified(String ecpm) {
            // Removed first, so take returns null for this id once the reward is in.
            PENDING.remove(requestId);
            if (!showNotified) {
                Log.w(TAG, "onRewardVerify before onShow,补发 onShow requestId=" + requestId);
                onAdShow(ecpm);
            }
            Map<String, Object> extra = new HashMap<>();
            // The ecpm key is added only when ecpm is non-empty, so extra may be an empty map.
            if (ecpm != null && !ecpm.isEmpty()) {
                extra.put("ecpm", ecpm);
            }
            djxCallback.onRewardVerify(new DJXRewardAdResult(true, extra));
            Log.i(TAG, "djx onRewardVerify ok requestId=" + requestId);
            resumeLayoutFixAfterAd();
        }

        @Override
        public void onFailed(String reason) {
            Log.e(TAG, "native unlock failed requestId=" + requestId + " reason=" + reason);
            PENDING.remove(requestId);
            Activity errAct = DjxActivityTracker.getTopActivity();
            if (errAct != null) {
                DjxUnlockErrorUi.show(errAct, reason);
            }
            resumeLayoutFixAfterAd();
            djxCallback.onError();
        }
    }

    /**
     * Suspension is lifted first, because refresh returns early while it is set.
     */
    private static void resumeLayoutFixAfterAd() {
        DjxVideoLayoutFix.setSuspended(false);
        Activity act = DjxActivityTracker.getTopActivity();
        if (act != null) {
            DjxVideoLayoutFix.refresh(act);
        }
    }

    /**
     * Removes and returns the callback, so each id can be claimed only once. A null or unknown id
     * yields null.
     */
    public static IDJXDramaUnlockListener.CustomAdCallback take(String requestId) {
        if (requestId == null) {
            return null;
        }
        return PENDING.remove(requestId);
    }

    public static IDJXDramaUnlockListener.CustomAdCallback peek(String requestId) {
        if (requestId == null) {
            return null;
        }
        return PENDING.get(requestId);
    }

    /**
     * Does nothing when no emitter has been set.
     */
    public static void notifyUnlockFlowEnd(String requestId, boolean success, String error) {
        Emitter e = sEmitter;
        if (e != null) {
            e.emitUnlockFlowEnd(requestId, success, error);
        }
    }
}
