/*
 * Exercises the Djx drama plugin end to end. It starts the drama SDK after GroMore and opens the
 * home and feed pages in DjxDramaActivity. It unlocks locked episodes through a reward ad, and
 * checks the errors for missing values, an unstarted SDK or no activity. A local
 * DramaPrepareServer starts before each test, and one failure case points the
 * privalix.dramaPrepareUrl property away from it to make the ticket fetch fail. Pages are checked
 * by walking the top activity's views for text or content descriptions, and flow results are read
 * from listeners added with addListener. The last test checks that DjxCrashGuard closes only the
 * drama page after an SDK crash on another thread.
 */
package com.elteren.djx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteren.gromore.GroMoreAdState;
import com.getcapacitor.Bridge;
import com.privalix.app.host.AppDriver;
import com.privalix.stubs.DramaPrepareServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DjxPluginTest {

    /**
     * Two free episodes, then two locked ones, with the title bar hidden and unlock uid 42. With
     * these values, Ep 2 is the last free episode and Ep 3 is the first locked one.
     */
    private static final String HOME = "{\"freeSet\":2,\"lockSet\":2,\"hideTitleBar\":true,\"uid\":42}";

    private AppDriver app;
    private String prepareUrl;

    @Before
    public void startApp() throws Exception {
        prepareUrl = DramaPrepareServer.start();
        app = new AppDriver(null).start();
    }

    private JSONObject djx(String method, String options) {
        return app.call("Djx", method, options);
    }

    private static JSONObject ok(JSONObject reply) {
        assertNotNull("no reply", reply);
        assertTrue(reply.toString(), reply.optBoolean("success"));
        return reply;
    }

    private static String error(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    /**
     * GroMore is initialized first, then Djx initialize and start. The failure test shows that
     * unlocks fail while the ad SDK is not ready.
     */
    private void startDjx() {
        ok(app.call("GroMore", "initialize", "{\"appId\":\"5001121\"}"));
        ok(djx("initialize", "{}"));
        ok(djx("start", "{}"));
    }

    /** Starts GroMore and Djx, listens for the unlock flow's end, opens the drama home; returns the listener's id. */
    private String openHome(String options) throws Exception {
        startDjx();
        // The listener is added with post so its id is known before the flow ends; lastEvent later
        // reads the last event it received.
        String listener = app.post("Djx", "addListener", new JSONObject("{\"eventName\":\"onUnlockFlowEnd\"}"));
        ok(djx("presentDramaHome", options));
        assertTrue(app.top() instanceof DjxDramaActivity);
        return listener;
    }

    private boolean shows(String text) {
        return find(app.top().getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search that matches a TextView's text or any view's content description.
     * String.valueOf turns a null description into the text null, which matches no label used
     * here.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sets a declared field by reflection, including private ones. A null target means a static
     * field.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void startReportsOnStart() throws Exception {
        String listener = app.post("Djx", "addListener", new JSONObject("{\"eventName\":\"onStart\"}"));
        ok(djx("initialize", "{\"debug\":true}"));
        assertTrue(ok(djx("start", "{}")).getJSONObject("data").getBoolean("success"));
        // start resolves with data.success and also emits onStart carrying the same flag.
        assertTrue(app.lastEvent(listener).getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void loginSignsIn() {
        startDjx();
        ok(djx("login", "{\"ouid\":\"u-42\",\"timestamp\":\"1700000000\",\"nonce\":\"n1\",\"sign\":\"s1\"}"));
    }

    @Test
    public void logoutSignsOut() {
        startDjx();
        ok(djx("logout", "{}"));
    }

    @Test
    public void setUnlockUidKeepsThePositiveUid() {
        // The uid arrives as a string with spaces; it is trimmed and stored as the long 42 under
        // uid in the djx_unlock preferences.
        ok(djx("setUnlockUid", "{\"uid\":\" 42 \"}"));
        assertEquals(42L, RuntimeEnvironment.getApplication()
                .getSharedPreferences("djx_unlock", Context.MODE_PRIVATE).getLong("uid", 0));
    }

    @Test
    public void presentDramaHomeShowsTheDramasUnderACloseButton() throws Exception {
        openHome(HOME);
        assertTrue(shows("Short dramas") && shows("Ep 2") && shows("Ep 3 locked"));
        // A Z above 0 lifts the Cancel button over the page content. Tapping it leaves the drama
        // activity.
        assertTrue("close button under the page", find(app.top().getWindow().getDecorView(), "Cancel").getZ() > 0);
        app.tap("Cancel");
        assertFalse(app.top() instanceof DjxDramaActivity);
    }

    @Test
    public void presentDramaDrawShowsTheFeedAndOpensAWholeDrama() {
        startDjx();
        ok(djx("presentDramaDraw", "{\"freeSet\":2,\"lockSet\":2,\"uid\":42}"));
        assertTrue(app.top() instanceof DjxDramaActivity);
        assertTrue(shows("Drama feed") && shows("Ep 3 locked"));
        app.tap("Whole drama");
        // Tapping Whole drama opens the SDK's own detail activity. Only DjxActivityTracker sees
        // it, so the test checks the tracker rather than the driver's top.
        assertEquals("com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity",
                DjxActivityTracker.getTopActivity().getClass().getName());
    }

    @Test
    public void dismissClosesTheDramaPage() throws Exception {
        openHome(HOME);
        ok(djx("dismiss", "{}"));
        // settle runs pending work, so the dismissed page has finished before the check.
        app.settle();
        assertFalse(app.top() instanceof DjxDramaActivity);
    }

    @Test
    public void aRewardAdUnlocksTheNextEpisodes() throws Exception {
        String listener = openHome(HOME);
        app.tap("Ep 3 locked");
        // One reward ad unlocks lockSet episodes. With lockSet 2, episodes 3 and 4 open and
        // episode 5 becomes the next locked one.
        app.waitFor(2500);
        assertTrue(app.lastEvent(listener).getJSONObject("data").getBoolean("success"));
        assertTrue(shows("Ep 3") && shows("Ep 4") && shows("Ep 5 locked"));
    }

    @Test
    public void notifyCustomAdResultSettlesThePendingUnlock() throws Exception {
        String listener = openHome(HOME);
        app.tap("Ep 3 locked");
        // The unlock bridge logs each request on a line starting with native unlock start. The
        // last such line is taken, and the id after requestId= is cut out of it.
        String line = ShadowLog.getLogsForTag("DjxUnlockBridge").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("native unlock start")).reduce((a, b) -> b).get();
        String requestId = line.replaceAll(".*requestId=(\\S+).*", "$1");
        // Reporting reward for that id settles the unlock at once, without waiting for the ad to
        // end.
        ok(djx("notifyCustomAdResult", "{\"requestId\":\"" + requestId + "\",\"state\":\"reward\",\"ecpm\":\"12\"}"));
        app.settle();
        assertTrue("unlocked before the ad ended", app.lastEvent(listener).getJSONObject("data").getBoolean("success"));
        assertTrue(shows("Ep 4"));
    }

    @Test
    public void callsWithMissingValuesAreRejected() {
        // login needs all of ouid, timestamp, nonce and sign; notifyCustomAdResult needs both
        // requestId and state.
        assertEquals("Missing login params",
                error(djx("login", "{\"ouid\":\"u-42\",\"timestamp\":\"1700000000\",\"nonce\":\"n1\"}")));
        assertEquals("Missing requestId/state", error(djx("notifyCustomAdResult", "{\"state\":\"reward\"}")));
        assertEquals("Missing requestId/state", error(djx("notifyCustomAdResult", "{\"requestId\":\"djx-unlock-1\"}")));
    }

    @Test
    public void presentingNeedsAStartedSdkAndAnActivity() throws Exception {
        assertEquals("DJX not started", error(djx("presentDramaHome", HOME)));
        assertEquals("DJX not started", error(djx("presentDramaDraw", HOME)));
        startDjx();
        Bridge bridge = app.main().getBridge();
        Object activity = bridge.getActivity();
        // With the bridge's context nulled, it reports no activity. The finally puts the activity
        // back so the rest of the run still has one.
        setField(Bridge.class, bridge, "context", null);
        try {
            assertEquals("No foreground activity", error(djx("presentDramaHome", HOME)));
            assertEquals("No foreground activity", error(djx("presentDramaDraw", HOME)));
        } finally {
            setField(Bridge.class, bridge, "context", activity);
        }
    }

    /** Taps a locked episode, lets the unlock fail, and returns the error dialog's message after checking the flow's end. */
    private String failedUnlock(String listener, String episode, boolean skipAd) throws Exception {
        app.tap(episode);
        if (skipAd) {
            app.tap("Skip");
        }
        // Every cause ends the flow with success false and message AD_ERROR, leaves the episode
        // locked, and opens a dialog whose text names the cause; tapping its button closes the
        // dialog.
        app.waitFor(1200);
        JSONObject end = app.lastEvent(listener).getJSONObject("data");
        assertFalse(end.getBoolean("success"));
        assertEquals("AD_ERROR", end.getString("message"));
        assertTrue(shows(episode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        app.tap("知道了");
        return message;
    }

    @Test
    public void failedUnlocksShowWhyAndEndTheFlow() throws Exception {
        // With uid 0 in the options, the first unlock fails for the account reason.
        String listener = openHome("{\"freeSet\":2,\"lockSet\":2,\"uid\":0}");
        assertEquals("账号信息异常，请退出短剧后重新进入再试。", failedUnlock(listener, "Ep 3 locked", false));

        ok(djx("setUnlockUid", "{\"uid\":42}"));
        // With a valid uid, forcing the ad SDK back to IDLE gives the not-ready message; the
        // GroMore initialize afterwards makes it ready again for the next cases.
        setField(GroMoreAdState.class, null, "sdkPhase", GroMoreAdState.SdkPhase.IDLE);
        assertEquals("广告服务尚未就绪，请返回后重新进入短剧再试。", failedUnlock(listener, "Ep 3 locked", false));
        ok(app.call("GroMore", "initialize", "{\"appId\":\"5001121\"}"));

        // Pointing the prepare URL at a missing path makes the unlock ticket fetch fail. The
        // finally restores the URL for the last case.
        System.setProperty("privalix.dramaPrepareUrl", prepareUrl.replace("drama-prepare", "missing"));
        try {
            assertEquals("获取解锁票据失败，请检查网络后重试。", failedUnlock(listener, "Ep 3 locked", false));
        } finally {
            System.setProperty("privalix.dramaPrepareUrl", prepareUrl);
        }

        // Skipping the ad instead of watching it to the end gives the last message.
        assertEquals("需要完整观看广告才能解锁，请重试。", failedUnlock(listener, "Ep 3 locked", true));
    }

    @Test
    public void aDramaSdkCrashOffTheMainThreadClosesOnlyTheDramaPage() throws Exception {
        openHome(HOME);
        DjxCrashGuard.install();
        Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
        Field previous = DjxCrashGuard.class.getDeclaredField("previous");
        previous.setAccessible(true);
        // The guard keeps the handler it replaced in previous. That handler not being a
        // DjxCrashGuard shows install does not wrap the guard around itself.
        assertFalse("installed twice", previous.get(guard) instanceof DjxCrashGuard);

        IllegalStateException crash = new IllegalStateException("player thread");
        // The only stack frame is in the SDK's player view, and by that frame the guard takes the
        // crash for the drama SDK's.
        crash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.bytedance.sdk.djx.core.vod.DJXPlayerView", "prepare", null, 1)});
        Thread player = new Thread(() -> {
            throw crash;
        }, "djx-player");
        player.start();
        player.join();
        app.settle();
        // Only the drama page closes. The main activity is back on top and is not finishing.
        assertFalse(app.top() instanceof DjxDramaActivity);
        assertSame(app.main(), app.top());
        assertFalse(app.main().isFinishing());
    }
}
