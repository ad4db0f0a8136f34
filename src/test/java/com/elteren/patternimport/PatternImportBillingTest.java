/*
 * Drives the import UI through AppDriver to check how deferred charges are settled when "✓ 完成微调"
 * is tapped. Each tap sends a billingSessionRefreshRequest, which the test answers through refresh
 * or answer. The dialog that follows depends on the login, the points and the monthly card state
 * in that answer. The plugin call resolves only after settlement succeeds, and the server's static
 * "paid" flag decides whether it does. Most UI helpers are shared statics from
 * PatternImportLegendTest and PatternImportRecognitionTest.
 */
package com.elteren.patternimport;

import static com.elteren.patternimport.PatternImportLegendTest.answer;
import static com.elteren.patternimport.PatternImportLegendTest.dialog;
import static com.elteren.patternimport.PatternImportLegendTest.draft;
import static com.elteren.patternimport.PatternImportLegendTest.event;
import static com.elteren.patternimport.PatternImportLegendTest.legendImage;
import static com.elteren.patternimport.PatternImportLegendTest.openRefine;
import static com.elteren.patternimport.PatternImportLegendTest.read;
import static com.elteren.patternimport.PatternImportLegendTest.shows;
import static com.elteren.patternimport.PatternImportLegendTest.unlockLegend;
import static com.elteren.patternimport.PatternImportLegendTest.until;
import static com.elteren.patternimport.PatternImportRecognitionTest.touch;
import static com.elteren.patternimport.PatternImportRecognitionTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privalix.app.host.AppDriver;
import com.privalix.stubs.PatternServiceServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Deferred charges settled on "✓ 完成微调", the page answering the balance refresh; billing on its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PatternImportBillingTest {

    @After
    public void unpaid() throws Exception {
        AppDriver.setStatic(PatternServiceServer.class, "paid", false);
    }

    @Test
    public void theAiLegendChargeIsConfirmedSavedAndSettledOnceTheBillingServerTakesIt() throws Exception {
        AppDriver app = new AppDriver(null).start();
        String call = openRefine(app, withSession(PatternImportFixture.importOptions()), legendImage(25, 0, 0));
        // Unlocking the legend with 2 matches the 2 points that the confirmation dialog lists for
        // AI legend recognition.
        unlockLegend(app, 2);
        app.tap("✓ 完成微调");
        // The first answer gives 10 points and no card, so the dialog shows a 2-point total
        // against a balance of 10.
        refresh(app, 10, false);
        assertEquals("确认扣除积分\n确认完成所有网格与色号的匹配？\nAI 识别图例：2 积分\n合计 2 积分（当前余额 10）\n"
                + "确认后将从账户扣除上述积分并生成图纸。\n取消\n确认支付", dialog(app));
        app.tap("确认支付");
        // The draft is saved, the balance refreshed again, and the payment refused by the unpaid server.
        refresh(app, 10, false);
        until(app, () -> String.valueOf(dialog(app)).startsWith("积分结算失败"));
        String failure = dialog(app);
        assertTrue(failure, failure.startsWith("积分结算失败\nHTTP 400: ") && failure.contains("payment refused")
                && failure.endsWith("\n取消\n重试扣费"));
        // Even after the refused payment the draft is already saved without calibrationProgress.
        // With a 0 ms wait the call still has no reply.
        assertFalse(draft().has("calibrationProgress"));
        assertNull(app.awaitReply(call, 0));

        AppDriver.setStatic(PatternServiceServer.class, "paid", true);
        // Retrying sends another refresh request. With "paid" now true, the call resolves
        // "created" with billingSettled set and no deferredCharges left over.
        app.tap("重试扣费");
        refresh(app, 10, false);
        JSONObject created = app.awaitReply(call, 5000).getJSONObject("data");
        assertEquals("created", created.getString("status"));
        assertTrue(created.getBoolean("billingSettled"));
        assertFalse(created.has("deferredCharges"));
    }

    @Test
    public void withoutALoginOrEnoughPointsNothingIsSavedAndAnUnansweredRefreshTimesOut() throws Exception {
        AppDriver app = new AppDriver(null).start();
        JSONObject options = PatternImportFixture.importOptions();
        String call = openRefine(app, options, legendImage(25, 0, 0));
        app.tap("◷ 稍后微调");
        // Postponing resolves the first call with the projectId, which locates the saved draft
        // file.
        String projectId = app.awaitReply(call, 5000).getJSONObject("data").getString("projectId");
        // The draft carries the page's import charge (xhsImport), as the page's own imports write it.
        File file = PatternImportLegendTest.saved(projectId + ".json");
        JSONObject draft = new JSONObject(read(file));
        // Writes an xhsImport charge of 3 into the draft by hand, in the same shape as the
        // DeferredBillingClientTest snapshot.
        draft.getJSONObject("calibrationProgress").put("deferredCharges", new JSONObject().put("xhsImport",
                new JSONObject().put("cost", 3).put("importType", "pattern").put("chargeId", "xhs-1")));
        Files.write(file.toPath(), draft.toString().getBytes("UTF-8"));

        // The options are copied through toString so that adding projectId does not change the
        // options object reused below.
        continueDraft(app, new JSONObject(options.toString()).put("projectId", projectId));
        app.tap("✓ 完成微调");
        // These options carry no billingSession, so the login prompt appears at once. The checks
        // that follow show no refresh request was sent and the draft is unchanged.
        assertEquals("积分结算失败\n请先登录\n知道了", dialog(app));
        // A finger on the dimmed area around the dialog reaches nothing under it.
        touch(app, view(app, "◷ 稍后微调"));
        assertNull(event(app, "billingSessionRefreshRequest"));
        assertEquals(draft.toString(), read(file));
        app.tap("知道了");
        app.tap("◷ 稍后微调");

        // The same draft is reopened, this time with a session attached.
        call = continueDraft(app, withSession(new JSONObject(options.toString()).put("projectId", projectId)));
        String saved = read(file);
        app.tap("✓ 完成微调");
        // A balance of 2 is below the draft's 3-point import charge, so the insufficient-points
        // dialog appears.
        refresh(app, 2, false);
        assertEquals("积分不足\n积分不足\n知道了", dialog(app));
        app.tap("知道了");
        app.tap("✓ 完成微调");
        // When the page answers the refresh with ok false, its message is shown as the failure
        // text.
        answer(app, "billingSessionRefreshRequest", "resolveBillingSessionRefresh",
                new JSONObject().put("ok", false).put("message", "登录已过期"));
        assertEquals("积分结算失败\n登录已过期\n知道了", dialog(app));
        app.tap("知道了");
        app.tap("✓ 完成微调");
        // Waiting 30.5 s with no answer to the refresh ends in the timeout failure.
        app.waitFor(30_500);
        assertEquals("积分结算失败\nbilling refresh timeout\n知道了", dialog(app));
        app.tap("知道了");
        // A late answer is dropped.
        refresh(app, 10, false);
        assertNull(dialog(app));
        assertEquals(saved, read(file));
        assertNull(app.awaitReply(call, 0));
    }

    @Test
    public void aMonthlyCardCoversTheChargeWithoutAPayment() throws Exception {
        AppDriver.setStatic(PatternServiceServer.class, "paid", true);
        AppDriver app = new AppDriver(null).start();
        String call = openRefine(app, withSession(PatternImportFixture.importOptions()), legendImage(25, 0, 0));
        unlockLegend(app, 2);
        app.tap("✓ 完成微调");
        // With the monthly card active and 0 points, the dialog offers a plain confirm because the
        // card covers the cost.
        refresh(app, 0, true);
        assertEquals("确认扣除积分\n确认完成所有网格与色号的匹配？\n图例识别已由月卡覆盖\n月卡已覆盖本次费用\n取消\n确认",
                dialog(app));
        app.tap("确认");
        // Confirming sends a second refresh request, and after it settlement succeeds with "paid"
        // true.
        refresh(app, 0, true);
        assertTrue(app.awaitReply(call, 5000).getJSONObject("data").getBoolean("billingSettled"));
    }

    /** The page's billing session, pointed at the billing stand-in. */
    private static JSONObject withSession(JSONObject options) throws Exception {
        return options.put("billingSession", new JSONObject().put("supabaseUrl", PatternServiceServer.start())
                .put("supabaseAnonKey", "anon").put("accessToken", "token"));
    }

    /** The page answers the balance refresh: logged in, with these points and monthly card state. */
    private static void refresh(AppDriver app, int points, boolean monthlyCard) throws JSONException {
        // The answer also carries a new access token, "token-2", as a refreshed login would.
        answer(app, "billingSessionRefreshRequest", "resolveBillingSessionRefresh", new JSONObject().put("ok", true)
                .put("accessToken", "token-2").put("points", points).put("xhsAiLegendMonthlyCardActive", monthlyCard));
    }

    /** Reopens the draft as the page does; returns the call's callbackId once the refine screen shows. */
    private static String continueDraft(AppDriver app, JSONObject options) {
        String call = app.post("PatternImport", "continueDraft", options);
        // Returns only once the refine screen's finish button is showing, so callers can tap it
        // right away.
        until(app, () -> shows(app, "✓ 完成微调"));
        return call;
    }
}
