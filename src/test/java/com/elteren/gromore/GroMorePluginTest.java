/*
 * Tests the GroMore ad plugin through the bridge. It covers SDK start and a start failure that
 * persists, and the cold-start splash path. It also covers loading, showing and closing splash,
 * reward, interstitial, banner and feed ads, and GroMoreFeedEmbedHelper used directly from native
 * code. GroMoreAdState keeps the SDK and splash phases, the splash ad and queued callbacks in
 * static fields, so each test resets them by reflection first. Events are collected from the
 * driver's message list by listener callback id, and shown ads are found by their text in the top
 * activity. In these tests the numeric unit ids load, and the invalid_ ids fail with unknown ad
 * unit id.
 */
package com.elteren.gromore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroMorePluginTest {

    /**
     * Error for showing a type that has no loaded ad, including after its ad was shown and closed,
     * hidden or cleared.
     */
    private static final String NOT_READY = "Ad not ready or unsupported type";

    private AppDriver app;

    @Before
    public void freshProcess() throws Exception {
        // GroMoreAdState keeps the SDK and splash state for the whole process: start each test anew.
        field("sdkPhase").set(null, GroMoreAdState.SdkPhase.IDLE);
        field("splashPhase").set(null, GroMoreAdState.SplashPhase.IDLE);
        field("splashAd").set(null, null);
        field("coldStartBootstrapStarted").set(null, false);
        ((List<?>) field("sdkInitCallbacks").get(null)).clear();
        ((List<?>) field("splashLoadCallbacks").get(null)).clear();
    }

    /**
     * Looks up a private static field of GroMoreAdState and makes it writable. Callers pass null
     * as the target.
     */
    private static Field field(String name) throws Exception {
        Field field = GroMoreAdState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The app with the SDK started through the bridge, as the page does first. */
    private AppDriver started() {
        app = new AppDriver(null).start();
        // Every ad test starts the SDK this way before loading anything.
        data(call("initialize", "{\"appId\":\"5810954\"}"));
        return app;
    }

    private JSONObject call(String method, String options) {
        return app.call("GroMore", method, options);
    }

    private static JSONObject data(JSONObject reply) {
        assertTrue("rejected: " + reply, reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    private static String error(JSONObject reply) {
        assertFalse("resolved: " + reply, reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    private String listen(String eventName) throws Exception {
        return app.post("GroMore", "addListener", new JSONObject().put("eventName", eventName));
    }

    /** The data of every event the listener added with this callback id received, in order. */
    private List<JSONObject> events(String listener) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : app.messages()) {
            // Each message carries the callbackId of the listener it was sent to; only messages
            // for this listener are kept, in arrival order.
            if (listener.equals(message.optString("callbackId"))) events.add(message.optJSONObject("data"));
        }
        return events;
    }

    private View shown(String text) {
        return find(app.top().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a TextView with exactly this text. Unlike the drama tests, it ignores
     * content descriptions.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void initializeStartsTheSdkOnceAndRejectsAMissingAppId() {
        app = new AppDriver(null).start();
        // appId is checked before any start is tried, so a missing one does not mark the SDK
        // failed, and the next call can still start it.
        assertEquals("Must provide appId", error(call("initialize", "{}")));
        data(call("initialize", "{\"appId\":\"5810954\",\"debug\":true}"));
        assertTrue(GroMoreAdState.isSdkReady());
        // Once ready, later calls resolve at once without applying their values.
        data(call("initialize", "{\"appId\":\"\"}"));
    }

    @Test
    public void aFailedSdkStartIsKeptForEveryLaterCall() {
        app = new AppDriver(null).start();
        // A blank appId passes the presence check but fails the SDK start itself. The FAILED phase
        // then rejects the later initialize even with a good id.
        assertEquals("app id missing", error(call("initialize", "{\"appId\":\" \"}")));
        assertEquals("SDK init previously failed", error(call("initialize", "{\"appId\":\"5810954\"}")));
        assertFalse(GroMoreAdState.isSdkReady());
    }

    @Test
    public void coldStartBootstrapRunsOnlyAfterThePrivacyAgreement() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the stored agreement, the early start does nothing, even after the main looper
        // runs.
        GroMoreSplashBootstrap.maybeStartEarly(context);
        ShadowLooper.idleMainLooper();
        assertFalse(GroMoreAdState.isSdkReady());

        // Stores the agreement flag in CapacitorStorage. commit writes it before the app starts,
        // so MainActivity sees it.
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("beadflow_privacy_agreed_v1", "true").commit();
        app = new AppDriver(null).start();
        // MainActivity started the SDK; the committed splash id is a placeholder that does not fill.
        assertTrue(GroMoreAdState.isSdkReady());
        assertFalse(GroMoreAdState.isSplashReady());
    }

    @Test
    public void preparedColdStartSplashShowsFullScreenUntilHidden() {
        started();
        // prepareColdStartSplash is refused unless both appId and splashAdUnitId are given.
        assertEquals("Must provide appId and splashAdUnitId",
                error(call("prepareColdStartSplash", "{\"appId\":\"5810954\"}")));
        data(call("prepareColdStartSplash", "{\"appId\":\"5810954\",\"splashAdUnitId\":\"103581005\"}"));
        app.waitFor(100);
        data(call("showAd", "{\"type\":\"splash\"}"));
        app.waitFor(100);
        assertNotNull(shown("Skip"));
        // While the splash shows, the activity is locked to portrait. hideSplash restores
        // UNSPECIFIED and uses up the ad, so a second show fails.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.main().getRequestedOrientation());

        data(call("hideSplash", "{}"));
        assertNull(shown("Skip"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.main().getRequestedOrientation());
        assertEquals(NOT_READY, error(call("showAd", "{\"type\":\"splash\"}")));
    }

    @Test
    public void loadedSplashClosesOnSkipWithAnEvent() throws Exception {
        started();
        String close = listen("onAdClose");
        String showError = listen("onAdShowError");
        assertEquals("unknown ad unit id: invalid_splash",
                error(call("loadAd", "{\"type\":\"splash\",\"adUnitId\":\"invalid_splash\"}")));
        // A failed splash load both rejects the call and emits onAdShowError with code -1.
        assertEquals(-1, events(showError).get(0).getInt("code"));

        assertTrue(data(call("loadAd", "{\"type\":\"splash\",\"adUnitId\":\"103581005\"}")).getBoolean("success"));
        data(call("showAd", "{\"type\":\"splash\"}"));
        app.waitFor(100);
        app.tap("Skip");
        assertEquals("splash", events(close).get(0).getString("adType"));
        assertNull(shown("Skip"));
        assertEquals(NOT_READY, error(call("showAd", "{\"type\":\"splash\"}")));
    }

    @Test
    public void rewardPlaysToTheEndVerifiesTheRewardAndCloses() throws Exception {
        started();
        String complete = listen("onVideoComplete");
        String verify = listen("onRewardVerify");
        String close = listen("onAdClose");
        // extra is a JSON string nested inside the options, which is why its quotes are escaped
        // twice.
        data(call("loadAd", "{\"type\":\"reward\",\"adUnitId\":\"103581001\",\"userId\":\"user-42\","
                + "\"extra\":\"{\\\"p\\\":\\\"1:10\\\"}\"}"));
        data(call("showAd", "{\"type\":\"reward\"}"));
        assertNotNull(shown("Skip"));
        // 1600 ms lets the video play to its end. That emits onVideoComplete and onRewardVerify,
        // after which a Close button replaces Skip.
        app.waitFor(1600);

        assertEquals(1, events(complete).size());
        JSONObject reward = events(verify).get(0);
        assertTrue(reward.getBoolean("rewardVerify"));
        assertEquals(10, reward.getInt("rewardAmount"));
        assertEquals("Points", reward.getString("rewardName"));
        // The verify data carries a mediation object with the ecpm, plus the raw reward fields,
        // where user_id is the userId given at load.
        assertEquals("10", reward.getJSONObject("mediation").getString("ecpm"));
        assertEquals("user-42", reward.getJSONObject("mediation").getJSONObject("raw").getString("user_id"));
        app.tap("Close");
        assertEquals("reward", events(close).get(0).getString("adType"));
        assertNull(shown("Close"));
    }

    @Test
    public void aSkippedRewardGivesNoRewardAndAVerifyWaitsForItsListener() throws Exception {
        started();
        String skipped = listen("onSkippedVideo");
        data(call("loadAd", "{\"type\":\"reward\",\"adUnitId\":\"103581001\"}"));
        data(call("showAd", "{\"type\":\"reward\"}"));
        app.tap("Skip");
        assertEquals(1, events(skipped).size());

        // Unlike a closed interstitial, the skipped reward can be shown again, and this time it
        // plays to the end.
        data(call("showAd", "{\"type\":\"reward\"}"));
        app.waitFor(1600);
        app.tap("Close");
        // Sent before any listener, the one verify of the watched video is kept for the first one.
        String verify = listen("onRewardVerify");
        app.waitFor(100);
        assertEquals(1, events(verify).size());
    }

    @Test
    public void rewardLoadAndShowErrors() throws Exception {
        started();
        String showError = listen("onAdShowError");
        assertEquals("Must provide adUnitId", error(call("loadAd", "{\"type\":\"reward\"}")));
        assertEquals("Unsupported ad type: native", error(call("loadAd", "{\"type\":\"native\",\"adUnitId\":\"1\"}")));
        // Showing fails before any reward is loaded.
        assertEquals(NOT_READY, error(call("showAd", "{\"type\":\"reward\"}")));

        data(call("loadAd", "{\"type\":\"reward\",\"adUnitId\":\"103581001\"}"));
        // A failed load reports itself, not the ad loaded before it.
        assertEquals("unknown ad unit id: invalid_reward",
                error(call("loadAd", "{\"adUnitId\":\"invalid_reward\"}")));
        JSONObject failure = events(showError).get(0);
        assertEquals("reward", failure.getString("adType"));
        // This load gave no type and was taken as a reward load; its failure event has code 1002,
        // adType reward and no details key.
        assertEquals(1002, failure.getInt("code"));
        assertFalse(failure.has("details"));

        // clearRewardVideo drops the loaded ad, so showing fails again.
        data(call("clearRewardVideo", "{}"));
        assertEquals(NOT_READY, error(call("showAd", "{\"type\":\"reward\"}")));
    }

    @Test
    public void aRewardLoadedAfterACloseOutlivesTheClosedAd() {
        started();
        data(call("loadAd", "{\"type\":\"reward\",\"adUnitId\":\"103581001\"}"));
        data(call("showAd", "{\"type\":\"reward\"}"));
        app.tap("Skip");
        data(call("loadAd", "{\"type\":\"reward\",\"adUnitId\":\"103581002\"}"));
        // Advancing the main looper by 15 seconds runs delayed work left by the closed ad; the
        // newly loaded ad must still be showable afterwards.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        data(call("showAd", "{\"type\":\"reward\"}"));
    }

    @Test
    public void interstitialShowsOnceAndClosesOnSkip() throws Exception {
        started();
        String close = listen("onAdClose");
        String showError = listen("onAdShowError");
        assertEquals("unknown ad unit id: invalid_full",
                error(call("loadAd", "{\"type\":\"interstitial\",\"adUnitId\":\"invalid_full\"}")));
        // A failed interstitial load reports adType interstitial on onAdShowError.
        assertEquals("interstitial", events(showError).get(0).getString("adType"));

        assertTrue(data(call("loadAd", "{\"type\":\"interstitial\",\"adUnitId\":\"103581002\"}")).getBoolean("success"));
        data(call("showAd", "{\"type\":\"interstitial\"}"));
        app.tap("Skip");
        assertEquals("interstitial", events(close).get(0).getString("adType"));
        assertNull(shown("Skip"));
        // Closing the interstitial uses it up, so it shows only once.
        assertEquals(NOT_READY, error(call("showAd", "{\"type\":\"interstitial\"}")));
    }

    @Test
    public void bannerShowsAtItsPositionRefreshesAndHides() throws Exception {
        started();
        String close = listen("onAdClose");
        data(call("showBanner", "{\"adUnitId\":\"103581003\",\"position\":\"bottom\",\"height\":90}"));
        app.waitFor(100);
        // The banner container is the grandparent of the Ad label.
        View container = (View) shown("Ad").getParent().getParent();
        View webViewParent = (View) app.main().getBridge().getWebView().getParent();
        // With position bottom, the container's bottom edge meets the bottom of the web view's
        // parent.
        assertEquals(webViewParent.getHeight(), container.getBottom());
        float density = app.main().getResources().getDisplayMetrics().density;
        // The height is given in dp and converted with the display density, then rounded; at
        // density 2, 90 becomes 180 px.
        assertEquals(Math.round(90 * density), container.getHeight());

        data(call("refreshBanner", "{}"));
        app.waitFor(100);
        // refreshBanner reloads the cached unit into a new container rather than reusing the old
        // one.
        assertNotSame(container, shown("Ad").getParent().getParent());
        // A banner shown over a shown one replaces it, so one hide clears the screen.
        data(call("showBanner", "{\"adUnitId\":\"103581003\"}"));
        data(call("hideBanner", "{}"));
        assertNull(shown("Ad"));

        data(call("showBanner", "{\"adUnitId\":\"103581003\"}"));
        app.tap("Close");
        assertEquals("banner", events(close).get(0).getString("adType"));
        assertNull(shown("Ad"));
    }

    @Test
    public void bannerErrors() throws Exception {
        started();
        String showError = listen("onAdShowError");
        // refreshBanner needs an earlier showBanner, whose unit id it caches.
        assertEquals("No banner adUnitId cached", error(call("refreshBanner", "{}")));
        assertEquals("unknown ad unit id: invalid_banner",
                error(call("showBanner", "{\"adUnitId\":\"invalid_banner\"}")));
        // An ad that loads but cannot render resolves, and its failure comes as an event.
        data(call("showBanner", "{\"adUnitId\":\"103581003\",\"height\":0}"));
        app.waitFor(100);
        List<JSONObject> errors = events(showError);
        // The invalid load emitted 1002 first; the banner with height 0 then emitted 1003 with
        // adType banner.
        assertEquals(1002, errors.get(0).getInt("code"));
        assertEquals(1003, errors.get(1).getInt("code"));
        assertEquals("banner", errors.get(1).getString("adType"));
    }

    @Test
    public void feedShowsAtItsHeightAndHides() throws Exception {
        started();
        String showError = listen("onAdShowError");
        assertEquals("unknown ad unit id: invalid_feed", error(call("showFeed", "{\"adUnitId\":\"invalid_feed\"}")));
        assertEquals("feed", events(showError).get(0).getString("adType"));

        data(call("showFeed", "{\"adUnitId\":\"103581004\",\"height\":150}"));
        app.waitFor(100);
        View container = (View) shown("Ad").getParent().getParent();
        float density = app.main().getResources().getDisplayMetrics().density;
        // 150 dp is converted with the density, the same way as the banner height.
        assertEquals(Math.round(150 * density), container.getHeight());
        // The second showFeed gives no height and must not leave the first feed on screen, as the
        // single hideFeed afterwards shows.
        data(call("showFeed", "{\"adUnitId\":\"103581004\"}"));
        data(call("hideFeed", "{}"));
        assertNull(shown("Ad"));
    }

    @Test
    public void embeddingFromThePageIsRefusedAndDestroyingIsHarmless() {
        started();
        // From the page there is no native View to embed into, so the call is refused. Destroying
        // with nothing embedded still resolves.
        assertTrue(error(call("embedFeedInContainer", "{}")).startsWith("embedFeedInContainer requires native host View"));
        data(call("destroyEmbeddedFeed", "{}"));
    }

    /** Records what a GroMoreFeedEmbedHelper reports. */
    private static final class Results implements GroMoreFeedEmbedHelper.Callback {
        /**
         * Each callback appends to seen in call order: rendered, or the code and reason joined by
         * a space.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onRendered() {
            seen.add("rendered");
        }

        @Override
        public void onFailed(int code, String reason) {
            seen.add(code + " " + reason);
        }
    }

    /**
     * Adds an empty FrameLayout under the activity's content view so the helper gets an attached
     * container; it does not start the SDK.
     */
    private FrameLayout containerInTheActivity() {
        app = new AppDriver(null).start();
        FrameLayout container = new FrameLayout(app.main());
        ((ViewGroup) app.main().findViewById(android.R.id.content)).addView(container);
        return container;
    }

    @Test
    public void loadIntoRendersAnExpressFeedIntoTheContainer() {
        FrameLayout container = containerInTheActivity();
        Results results = new Results();
        // The SDK is not started yet: the helper starts it first. A height of 0 follows the width.
        new GroMoreFeedEmbedHelper().loadInto(app.main(), container, " 103581006 ", 300, 0, results);
        app.waitFor(100);

        assertEquals(List.of("rendered"), results.seen);
        assertEquals(1, container.getChildCount());
        float density = app.main().getResources().getDisplayMetrics().density;
        // The height follows the width: 300 × 0.56231886 ≈ 168.7 dp, then converted with the
        // density and rounded, for example 169 px at density 1.
        assertEquals(Math.round(300 * 0.56231886F * density), container.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void loadIntoFailuresAndADestroyBeforeTheQueuedLoad() throws Exception {
        FrameLayout container = containerInTheActivity();
        GroMoreFeedEmbedHelper helper = new GroMoreFeedEmbedHelper();
        Results results = new Results();
        helper.loadInto(app.main(), container, " ", 300, 0, results);
        helper.loadInto(app.main(), container, "invalid_feed", 300, 0, results);
        app.waitFor(100);
        // A blank id fails at once with -1. An unknown id fails with the load's 1002 code and
        // reason. Both callbacks arrive in call order.
        assertEquals(List.of("-1 adUnitId missing", "1002 unknown ad unit id: invalid_feed"), results.seen);

        helper.loadInto(app.main(), container, "103581006", 300, 0, results);
        // Destroying right after loadInto stops the queued load, so no callback arrives and
        // nothing is added to the container.
        helper.destroy();
        app.waitFor(100);
        assertEquals(2, results.seen.size());
        assertEquals(0, container.getChildCount());

        // With the phase forced to FAILED, the next loadInto reports -2 and the stored failure
        // reason.
        field("sdkPhase").set(null, GroMoreAdState.SdkPhase.FAILED);
        helper.loadInto(app.main(), container, "103581006", 300, 0, results);
        app.waitFor(100);
        assertEquals("-2 SDK init previously failed", results.seen.get(2));
    }
}
