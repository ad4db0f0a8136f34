/*
 * Derives, from a deferred-charges snapshot and whether a monthly card is active, which charges
 * the card covers and how many points remain to pay, and builds the idempotency key used for point
 * payments. Every field is computed once in build and never changes.
 */
package com.elteren.patternimport;

final class PatternImportDeferredBillingCoverage {
    final boolean xhsCovered;
    final boolean aiCovered;
    final int billableTotal;
    final boolean hasBillable;
    final boolean hasCovered;
    final boolean hasAny;

    private PatternImportDeferredBillingCoverage(
            boolean xhsCovered,
            boolean aiCovered,
            int billableTotal,
            boolean hasBillable,
            boolean hasCovered,
            boolean hasAny
    ) {
        this.xhsCovered = xhsCovered;
        this.aiCovered = aiCovered;
        this.billableTotal = billableTotal;
        this.hasBillable = hasBillable;
        this.hasCovered = hasCovered;
        this.hasAny = hasAny;
    }

    /**
     * With an active card every present charge is covered and billableTotal is 0; without one,
     * each present charge adds its cost. E.g. no card with xhs cost 3 and AI cost 5 gives
     * billableTotal 8, hasBillable true and hasCovered false. hasBillable needs a positive total,
     * so zero-cost charges count only toward hasAny.
     */
    static PatternImportDeferredBillingCoverage build(
            PatternImportDeferredChargesSnapshot snapshot,
            boolean cardActive
    ) {
        PatternImportXhsDeferredCharge xhs = snapshot.xhsImport;
        PatternImportLegendDeferredCharge ai = snapshot.aiLegendAnalysis;
        boolean xhsCovered = xhs != null && cardActive;
        boolean aiCovered = ai != null && cardActive;
        boolean xhsBillable = xhs != null && !xhsCovered;
        boolean aiBillable = ai != null && !aiCovered;
        int billableTotal = (xhsBillable ? xhs.cost : 0) + (aiBillable ? ai.cost : 0);
        boolean hasCovered = xhsCovered || aiCovered;
        boolean hasAny = xhs != null || ai != null;
        return new PatternImportDeferredBillingCoverage(
                xhsCovered,
                aiCovered,
                billableTotal,
                billableTotal > 0,
                hasCovered,
                hasAny
        );
    }

    /**
     * Gives pattern_refine:patternId:feature:chargeId; a null part appears as the text null.
     */
    static String paymentKey(String patternId, String feature, String chargeId) {
        return "pattern_refine:" + patternId + ":" + feature + ":" + chargeId;
    }
}
