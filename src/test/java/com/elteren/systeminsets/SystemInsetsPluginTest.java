/*
 * Robolectric tests of the SystemInsets plugin and its process-wide SystemInsetsController.
 * Activation turns edge-to-edge on, replies with the insets and sends the same insets to
 * insetsChanged listeners; getInsets then returns those values and refuses to answer before
 * activation. Insets dispatched after the activity is recreated still update what getInsets
 * reports. When the main activity gains window focus, splash leftovers are removed from the decor
 * view and the native action bar chrome is hidden.
 */
package com.elteren.systeminsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemInsetsPluginTest {

    /** A leftover of the platform's launch splash, found by its class name. */
    public static class StaleSplashScreenView extends View {
        public StaleSplashScreenView(Context context) {
            super(context);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // The controller's state is process-wide: each test starts as a new process would.
        AppDriver.setStatic(SystemInsetsController.class, "edgeToEdgeEnabled", false);
        // Besides the flag, the cached insets and the static listener list are cleared through
        // reflection; a cached value left by an earlier test would otherwise answer getInsets.
        AppDriver.setStatic(SystemInsetsController.class, "cached", null);
        Field listeners = SystemInsetsController.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    @Test
    public void activatesEdgeToEdgeAndSendsTheInsetsToListeners() throws Exception {
        AppDriver app = new AppDriver(null).start();
        // The listener is registered before activation so that activation's own insetsChanged
        // event reaches it.
        String listener = app.post("SystemInsets", "addListener", new JSONObject().put("eventName", "insetsChanged"));

        JSONObject reply = app.call("SystemInsets", "activateAfterLaunchSplashDismissed", "{}");

        JSONObject insets = reply.getJSONObject("data");
        assertTrue(insets.getInt("top") > 0);
        // The host's window reports no navigation bar, so the bottom edge stays 0.
        assertEquals(0, insets.getInt("bottom"));
        // Edge-to-edge means the decor view no longer fits system windows, so the page draws under
        // the bars.
        assertFalse(app.main().getWindow().getDecorView().getFitsSystemWindows());
        JSONObject event = app.lastEvent(listener);
        assertNotNull("no insetsChanged event", event);
        // The event payload, the activation reply and a later getInsets must all carry the same
        // JSON.
        assertEquals(insets.toString(), event.getJSONObject("data").toString());
        assertEquals(insets.toString(), app.call("SystemInsets", "getInsets", "{}").getJSONObject("data").toString());
    }

    @Test
    public void insetsThatChangeAfterTheScreenIsRecreatedStillReachThePage() throws Exception {
        AppDriver app = new AppDriver(null).start();
        app.call("SystemInsets", "activateAfterLaunchSplashDismissed", "{}");
        // Recreating the activity gives a new window, and activation runs again on it before new
        // insets are sent.
        app.recreate();
        app.call("SystemInsets", "activateAfterLaunchSplashDismissed", "{}");

        WindowInsetsCompat navigationBar = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 90)).build();
        ViewCompat.dispatchApplyWindowInsets(app.main().getWindow().getDecorView(), navigationBar);

        // The bottom inset is reported in density-independent units: 90 px at density 1.5 would be
        // reported as 60.
        float density = app.main().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(90 / density),
                app.call("SystemInsets", "getInsets", "{}").getJSONObject("data").getInt("bottom"));
    }

    @Test
    public void rejectsGetInsetsBeforeActivation() {
        AppDriver app = new AppDriver(null).start();

        // Before any activation the call fails with an error message instead of returning empty
        // insets.
        JSONObject reply = app.call("SystemInsets", "getInsets", "{}");

        assertFalse(reply.optBoolean("success"));
        assertTrue(reply.optJSONObject("error").optString("message")
                .contains("edge-to-edge not enabled; call activateAfterLaunchSplashDismissed first"));
    }

    @Test
    public void removesSplashLeftoversAndHidesNativeTitleChromeWhenTheWindowGetsFocus() {
        AppDriver app = new AppDriver(null).start();
        ViewGroup decor = (ViewGroup) app.main().getWindow().getDecorView();
        // The leftover is recognised by its class name, so this test subclass's name is what makes
        // it count as a splash view.
        View splash = new StaleSplashScreenView(app.main());
        View actionBar = new ActionBarContainer(app.main(), null);
        decor.addView(splash);
        decor.addView(actionBar);

        app.main().onWindowFocusChanged(true);
        // Lets the work posted by the focus change run before the checks.
        app.settle();

        assertEquals(null, splash.getParent());
        assertEquals(View.GONE, actionBar.getVisibility());
    }
}
