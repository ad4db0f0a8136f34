/*
 * Exposes SystemInsetsController to the Capacitor JavaScript side as the SystemInsets plugin. On
 * load it subscribes to the controller, so each published snapshot, and the cached one at once if
 * present, is emitted as an insetsChanged event; it unsubscribes on destroy. Both plugin methods
 * resolve with the five-field object built by toJs, or reject with the message of the underlying
 * exception.
 */
package com.elteren.systeminsets;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemInsets")
public class SystemInsetsPlugin extends Plugin implements SystemInsetsController.InsetsListener {

    private static final String TAG = "SystemInsetsPlugin";
    private static final String EVENT = "insetsChanged";

    @Override
    public void load() {
        super.load();
        // addListener may call onInsetsChanged immediately with the cached snapshot, before load
        // returns.
        SystemInsetsController.addListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        SystemInsetsController.removeListener(this);
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getInsets(PluginCall call) {
        try {
            // Throws when edge-to-edge has not been enabled and nothing is cached, or when root
            // insets are unavailable.
            SystemInsetsSnapshot snapshot = SystemInsetsController.requireInsets(getActivity());
            call.resolve(toJs(snapshot));
        } catch (Exception e) {
            Log.e(TAG, "getInsets failed", e);
            call.reject("SystemInsets.getInsets failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void activateAfterLaunchSplashDismissed(PluginCall call) {
        // The call stays pending until the delayed resolve step of the controller, at least
        // REPUBLISH_DELAY_MS after the decor post.
        SystemInsetsController.activateAfterLaunchSplashDismissed(
            getActivity(),
            new SystemInsetsController.ActivationCallback() {
                @Override
                public void onSuccess(SystemInsetsSnapshot snapshot) {
                    call.resolve(toJs(snapshot));
                }

                @Override
                public void onError(Exception e) {
                    call.reject("SystemInsets.activateAfterLaunchSplashDismissed failed: " + e.getMessage(), e);
                }
            }
        );
    }

    @Override
    public void onInsetsChanged(SystemInsetsSnapshot snapshot) {
        notifyListeners(EVENT, toJs(snapshot));
    }

    /**
     * Values are copied as they are from the snapshot, in whatever units SystemInsetsResolver
     * produced.
     */
    private static JSObject toJs(SystemInsetsSnapshot snapshot) {
        JSObject out = new JSObject();
        out.put("top", snapshot.top);
        out.put("bottom", snapshot.bottom);
        out.put("left", snapshot.left);
        out.put("right", snapshot.right);
        out.put("imeBottom", snapshot.imeBottom);
        return out;
    }
}
