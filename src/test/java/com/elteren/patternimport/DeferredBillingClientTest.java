/*
 * Tests PatternImportDeferredBillingClient.settle against the local PatternServiceServer, using
 * one snapshot of two deferred charges: an import charge of 3 and a legend charge of 1. Before
 * each test a billing session is installed from a PluginCall. Afterwards the session is cleared
 * and the server's static "paid" flag is reset. Each test settles the charges and checks the
 * callback's value, which is null when settlement succeeds and an error message when it fails.
 */
package com.elteren.patternimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.privalix.app.host.AppDriver;
import com.privalix.stubs.PatternServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeferredBillingClientTest {

    /**
     * The result starts as this marker because a successful settle reports null, so null alone
     * cannot tell "no callback yet" apart from success.
     */
    private static final String PENDING = "pending";
    private final PatternImportDeferredChargesSnapshot charges = new PatternImportDeferredChargesSnapshot(
            new PatternImportXhsDeferredCharge(3, "pattern", "xhs-1"), new PatternImportLegendDeferredCharge(1, "ai-1"));

    @Before
    public void installSession() throws Exception {
        JSObject session = new JSObject().put("supabaseUrl", PatternServiceServer.start() + "/")
                .put("supabaseAnonKey", "anon").put("accessToken", "token");
        // The session goes into the call under "billingSession", which is the form
        // PatternImportBillingSessionHolder.install reads.
        PatternImportBillingSessionHolder.install(
                new PluginCall(null, "PatternImport", "1", "open", new JSObject().put("billingSession", session)));
    }

    @After
    public void reset() throws Exception {
        // Both the flag and the holder are static, so without this reset one test's payment state
        // or session would carry into the next.
        AppDriver.setStatic(PatternServiceServer.class, "paid", false);
        PatternImportBillingSessionHolder.clear();
    }

    /**
     * Polls for at most 500 rounds of 10 ms each, about 5 s, and stops as soon as the callback has
     * replaced PENDING. If no callback arrives, PENDING is returned and the caller's assertions
     * fail on it.
     */
    private String settle(boolean monthlyCardActive) throws Exception {
        AtomicReference<String> result = new AtomicReference<>(PENDING);
        PatternImportDeferredBillingClient.settle(charges,
                PatternImportDeferredBillingCoverage.build(charges, monthlyCardActive), "project-1", "图例识别", result::set);
        for (int i = 0; i < 500 && PENDING.equals(result.get()); i++) {
            // Robolectric does not run the main looper on its own, so any callback posted there
            // only runs when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void aRefusedPaymentIsReportedWithTheServersStatusAndBody() throws Exception {
        // With "paid" false the server refuses the charge, and the message is built from the HTTP
        // status and the response body.
        String error = settle(false);
        assertTrue(error, error.startsWith("HTTP 400: ") && error.contains("payment refused"));
    }

    @Test
    public void aPaidChargeSettles() throws Exception {
        AppDriver.setStatic(PatternServiceServer.class, "paid", true);
        assertNull(settle(false));
    }

    @Test
    public void chargesCoveredByTheMonthlyCardAreLoggedAsCardUseAndNotPaid() throws Exception {
        // With the monthly card active the coverage routes the charges as card use, so the refusal
        // text names the card instead of a payment. The same settle succeeds once "paid" is true.
        String refused = settle(true);
        assertTrue(refused, refused.startsWith("HTTP 400: ") && refused.contains("monthly card refused"));
        AppDriver.setStatic(PatternServiceServer.class, "paid", true);
        assertNull(settle(true));
    }

    @Test
    public void withoutASessionNothingIsSettled() throws Exception {
        PatternImportBillingSessionHolder.clear();
        // With no session the client reports this fixed message rather than an HTTP error.
        assertEquals("缺少登录会话，无法结算积分", settle(false));
    }
}
