/*
 * Drives edge-to-edge layout for an activity and publishes the resolved system-bar and keyboard
 * insets as SystemInsetsSnapshot values. Activation hops to the UI thread and posts to the decor
 * view, strips splash leftovers and action-bar chrome, turns off decor fitting and installs a
 * decor insets listener, then repeats the cleanup on later posts and finally hands a snapshot to
 * the callback. Every published snapshot is stored in a static cache and fanned out to registered
 * InsetsListeners, while requireInsets serves that cache or resolves root insets once. All state
 * is static, so one cache and one listener list are shared by every activity in the process.
 */
package com.elteren.systeminsets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages edge-to-edge insets publication.
 * <p>
 * Insets are published from a native {@code WindowInsetsListener} on the decor view.
 * Call {@link #activateAfterLaunchSplashDismissed} only after the launch splash is gone.
 */
public final class SystemInsetsController {

    private static final String TAG = "SystemInsets";
    /**
     * Delay for the second republish pass and for the final scrub-and-resolve step of activation;
     * both use it, and the republish is posted first, so it normally runs before the resolve.
     */
    private static final long REPUBLISH_DELAY_MS = 150L;
    /**
     * Extra cleanup passes after activation, catching splash or chrome views that appear after the
     * first scrub.
     */
    private static final long[] SCRUB_RETRY_DELAYS_MS = {300L, 600L};
    private static final int APP_SURFACE_COLOR = 0xFFF4F6F8;

    /**
     * Static and process-wide; set once the first decor insets listener is registered. Every
     * enable call registers the listener on the current decor view and requests a republish.
     */
    private static volatile boolean edgeToEdgeEnabled;
    /**
     * Last snapshot from publish or requireInsets; it is never cleared, so requireInsets and
     * addListener hand out this value without re-reading insets.
     */
    private static volatile SystemInsetsSnapshot cached;

    /**
     * Guarded by synchronizing on the list itself; notifyListeners copies it so callbacks run
     * outside the lock.
     */
    private static final List<InsetsListener> listeners = new ArrayList<>();

    private SystemInsetsController() {}

    /**
     * Public entry point for consumers after the **launch** splash is dismissed.
     *
     * <p>Waits one decor frame before hiding the ActionBar and enabling edge-to-edge.
     */
    public static void activateAfterLaunchSplashDismissed(Activity activity, ActivationCallback callback) {
        // A null activity is reported through the callback, if there is one, rather than thrown.
        if (activity == null) {
            fail(callback, new IllegalStateException("activity is null"));
            return;
        }
        // runOnUiThread makes view access legal from any caller thread; the extra decor post
        // queues the real work behind whatever is already pending on that view.
        activity.runOnUiThread(() -> {
            View decorView = activity.getWindow().getDecorView();
            decorView.post(() -> finishActivateAfterSplash(activity, decorView, callback));
        });
    }

    /**
     * Remove native action bar chrome (including androidx.splashscreen leftovers).
     */
    public static void suppressNativeTitleChrome(Activity activity, String caller) {
        if (activity == null) {
            Log.e(TAG, "suppressNativeTitleChrome failed: activity is null caller=" + caller);
            return;
        }
        // Same cleanup as the first pass of activation, but without resetting the background,
        // enabling edge-to-edge or scheduling delayed repeats.
        activity.runOnUiThread(() -> {
            hideActionBar(activity);
            clearPlatformSplashExitListener(activity);

            View decorView = activity.getWindow().getDecorView();
            scrubStaleLaunchSplashViews(activity, decorView);
            hideNativeChromeViews(decorView);

            Log.i(TAG, "suppressNativeTitleChrome caller=" + caller);
        });
    }

    /**
     * Configure window for edge-to-edge and register the insets listener.
     */
    public static void enableEdgeToEdge(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "enableEdgeToEdge failed: activity is null");
            return;
        }

        // Runs on the calling thread, so callers must already be on the UI thread; activation
        // reaches here from a decor post.
        hideActionBar(activity);

        // With decor fitting off, content draws under the system bars, so consumers must pad using
        // the published insets.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

        View decorView = activity.getWindow().getDecorView();

        // Replaces any earlier listener on this decor view. Insets are returned unconsumed so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            publish(activity, insets);
            return insets;
        });
        if (!edgeToEdgeEnabled) {
            edgeToEdgeEnabled = true;
            Log.i(TAG, "edge-to-edge enabled");
        }

        // A zero delay posts two republish passes, so a snapshot is published even if the listener
        // is not called.
        requestRepublish(activity, decorView, 0L);
    }

    /** Force a re-read of root window insets. */
    public static void refreshInsets(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "refreshInsets failed: activity is null");
            return;
        }
        // Before enabling there is no listener and decor fitting is still on, so republishing is
        // skipped.
        if (!edgeToEdgeEnabled) {
            Log.w(TAG, "refreshInsets skipped: edge-to-edge not enabled yet");
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        requestRepublish(activity, decorView, 0L);
    }

    /**
     * Return the current insets snapshot, collecting once if the listener has not published yet.
     *
     * @throws IllegalStateException if edge-to-edge was not enabled or root insets unavailable
     */
    public static SystemInsetsSnapshot requireInsets(Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("SystemInsetsController.requireInsets: activity is null");
        }
        // A cached value wins even if it came from an earlier activity; only a miss reads insets.
        if (cached != null) {
            return cached;
        }
        if (!edgeToEdgeEnabled) {
            throw new IllegalStateException(
                "SystemInsetsController.requireInsets: edge-to-edge not enabled; "
                + "call activateAfterLaunchSplashDismissed first");
        }

        View decorView = activity.getWindow().getDecorView();
        // Null when the decor view is not yet attached to a window.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        if (insets == null) {
            throw new IllegalStateException(
                "SystemInsetsController.requireInsets: root WindowInsets unavailable");
        }

        cached = SystemInsetsResolver.resolve(activity, insets);
        return cached;
    }

    public static void addListener(InsetsListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
        // Replays the latest snapshot at once, on the caller's thread, so a late subscriber need
        // not wait for the next insets change.
        if (cached != null) {
            listener.onInsetsChanged(cached);
        }
    }

    public static void removeListener(InsetsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static void finishActivateAfterSplash(
        Activity activity,
        View decorView,
        ActivationCallback callback
    ) {
        // Only exceptions thrown synchronously here reach onError; the delayed runnables run
        // outside this try, and only resolveAfterActivation reports its own failure.
        try {
            // Clear splash leftovers and native chrome before enabling edge-to-edge.
            hideActionBar(activity);
            clearPlatformSplashExitListener(activity);
            resetWindowBackground(activity);
            scrubStaleLaunchSplashViews(activity, decorView);
            hideNativeChromeViews(decorView);

            enableEdgeToEdge(activity);
            // From here: republish at 0 and 150 ms, final scrub plus resolve at 150 ms, extra
            // scrubs at 300 and 600 ms.
            scheduleDelayedScrubs(activity, decorView);

            decorView.postDelayed(() -> {
                scrubStaleLaunchSplashViews(activity, decorView);
                hideNativeChromeViews(decorView);
                // The callback fires from here, after the republish posted with the same delay, so
                // cached is usually filled; otherwise requireInsets reads root insets directly.
                resolveAfterActivation(activity, callback);
            }, REPUBLISH_DELAY_MS);
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    private static void hideActionBar(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private static void clearPlatformSplashExitListener(Activity activity) {
        // getSplashScreen exists only from API 31 (S); earlier devices have nothing to clear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            // Failures are logged and ignored so the remaining cleanup still runs.
            activity.getSplashScreen().clearOnExitAnimationListener();
        } catch (Exception e) {
            Log.w(TAG, "clearOnExitAnimationListener failed", e);
        }
    }

    private static void hideNativeChromeViews(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Recursion also continues into views just hidden, so nested matches below them are
            // hidden too.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (isNativeChromeView(child)) {
                    child.setVisibility(View.GONE);
                    Log.i(TAG, "hid native chrome view class=" + child.getClass().getName());
                }
                hideNativeChromeViews(child);
            }
        }
    }

    private static boolean isNativeChromeView(View view) {
        String className = view.getClass().getName();
        // Substring match on the runtime class name, so any class whose fully qualified name
        // contains either fragment matches, whatever its package.
        return className.contains("ActionBarContainer")
            || className.contains("DecorToolbar");
    }

    /** Paint the window with the app surface color and clear the content background. */
    private static void resetWindowBackground(Activity activity) {
        // Replaces whatever window background the launch theme set.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(APP_SURFACE_COLOR));
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            // A transparent content view lets the window colour show through.
            contentView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private static void scheduleDelayedScrubs(Activity activity, View decorView) {
        // Each delay gets its own post, so the pass runs once per entry, twice with the two delays
        // defined above.
        for (long delayMs : SCRUB_RETRY_DELAYS_MS) {
            decorView.postDelayed(() -> {
                hideActionBar(activity);
                resetWindowBackground(activity);
                scrubStaleLaunchSplashViews(activity, decorView);
                hideNativeChromeViews(decorView);
            }, delayMs);
        }
    }

    private static void resolveAfterActivation(Activity activity, ActivationCallback callback) {
        // Without a callback nobody is told, so insets are not even resolved.
        if (callback == null) {
            return;
        }
        SystemInsetsSnapshot snapshot;
        try {
            snapshot = requireInsets(activity);
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        callback.onSuccess(snapshot);
    }

    private static void fail(ActivationCallback callback, Exception e) {
        Log.e(TAG, "activateAfterLaunchSplashDismissed failed", e);
        if (callback != null) {
            callback.onError(e);
        }
    }

    private static void scrubStaleLaunchSplashViews(Activity activity, View root) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        // Walks children backward so removeViewAt(i) only shifts indices already visited; removed
        // views are not descended into.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (isLaunchSplashArtifact(activity, child)) {
                group.removeViewAt(i);
                Log.i(TAG, "removed stale launch splash view class="
                    + child.getClass().getName()
                    + " id=" + resourceEntryName(activity, child.getId()));
            } else {
                scrubStaleLaunchSplashViews(activity, child);
            }
        }
    }

    private static boolean isLaunchSplashArtifact(Activity activity, View child) {
        String className = child.getClass().getName();
        if (className.contains("androidx.core.splashscreen")
            || className.contains("SplashScreenView")
            || className.equals("android.window.SplashScreenView")) {
            return true;
        }
        // For views whose class does not match, falls back to the resource entry name of the id;
        // an empty name never matches.
        return resourceEntryName(activity, child.getId()).startsWith("splashscreen");
    }

    private static String resourceEntryName(Activity activity, int viewId) {
        // NO_ID and the content id are skipped before lookup, so the content root is never treated
        // as a splash view.
        if (viewId == View.NO_ID || viewId == android.R.id.content) {
            return "";
        }
        try {
            // Ids without a resource entry throw, which is mapped to the empty string.
            return activity.getResources().getResourceEntryName(viewId);
        } catch (Exception e) {
            return "";
        }
    }

    private static void requestRepublish(Activity activity, View decorView, long extraDelayMs) {
        Runnable republish = () -> {
            // requestApplyInsets triggers a fresh dispatch to the decor listener; the direct read
            // below publishes the current root insets without waiting for it.
            ViewCompat.requestApplyInsets(decorView);
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
            if (insets != null) {
                publish(activity, insets);
            } else {
                Log.w(TAG, "requestRepublish: root WindowInsets null delayMs=" + extraDelayMs);
            }
        };

        // A non-positive delay means one pass at once and a second after REPUBLISH_DELAY_MS; a
        // positive delay gives a single pass.
        if (extraDelayMs <= 0L) {
            decorView.post(republish);
            decorView.postDelayed(republish, REPUBLISH_DELAY_MS);
        } else {
            decorView.postDelayed(republish, extraDelayMs);
        }
    }

    private static void publish(Activity activity, WindowInsetsCompat insets) {
        try {
            // Errors are logged and swallowed so a resolver failure cannot break the insets
            // listener.
            SystemInsetsSnapshot snapshot = SystemInsetsResolver.resolve(activity, insets);
            cached = snapshot;
            notifyListeners(snapshot);
        } catch (Exception e) {
            Log.e(TAG, "publish insets failed", e);
        }
    }

    private static void notifyListeners(SystemInsetsSnapshot snapshot) {
        List<InsetsListener> snapshotListeners;
        synchronized (listeners) {
            // Copying under the lock lets listeners add or remove themselves during the callback.
            snapshotListeners = new ArrayList<>(listeners);
        }
        for (InsetsListener listener : snapshotListeners) {
            listener.onInsetsChanged(snapshot);
        }
    }

    /**
     * Called on the thread that publishes, or on the thread calling addListener for the cached
     * replay.
     */
    public interface InsetsListener {
        void onInsetsChanged(SystemInsetsSnapshot snapshot);
    }

    /**
     * At most one of these runs per activation request.
     */
    public interface ActivationCallback {
        void onSuccess(SystemInsetsSnapshot snapshot);

        void onError(Exception e);
    }
}
