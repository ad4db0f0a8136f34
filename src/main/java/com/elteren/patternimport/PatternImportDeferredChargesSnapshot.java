/*
 * Holds an immutable pair of optional deferred charges, one for the XHS import and one for AI
 * legend analysis, where null means that charge is absent. ensureChargeIds returns a copy in which
 * each present charge without an id gets a random UUID. hasAny and totalCost read both slots.
 */
package com.elteren.patternimport;

import java.util.UUID;

final class PatternImportDeferredChargesSnapshot {
    final PatternImportXhsDeferredCharge xhsImport;
    final PatternImportLegendDeferredCharge aiLegendAnalysis;

    PatternImportDeferredChargesSnapshot(
        PatternImportXhsDeferredCharge xhsImport,
        PatternImportLegendDeferredCharge aiLegendAnalysis
    ) {
        this.xhsImport = xhsImport;
        this.aiLegendAnalysis = aiLegendAnalysis;
    }

    /**
     * Only wraps the two arguments; it does not combine them with any existing snapshot.
     */
    static PatternImportDeferredChargesSnapshot merge(
        PatternImportXhsDeferredCharge xhsImport,
        PatternImportLegendDeferredCharge aiLegendAnalysis
    ) {
        return new PatternImportDeferredChargesSnapshot(xhsImport, aiLegendAnalysis);
    }

    /**
     * Always returns a new snapshot. Charges that already have a non-empty id are reused
     * unchanged, so a second call keeps the ids from the first call.
     */
    PatternImportDeferredChargesSnapshot ensureChargeIds() {
        PatternImportXhsDeferredCharge nextXhs = xhsImport;
        if (nextXhs != null && (nextXhs.chargeId == null || nextXhs.chargeId.isEmpty())) {
            nextXhs = new PatternImportXhsDeferredCharge(
                nextXhs.cost,
                nextXhs.importType,
                UUID.randomUUID().toString()
            );
        }
        PatternImportLegendDeferredCharge nextLegend = aiLegendAnalysis;
        if (nextLegend != null && (nextLegend.chargeId == null || nextLegend.chargeId.isEmpty())) {
            nextLegend = new PatternImportLegendDeferredCharge(nextLegend.cost, UUID.randomUUID().toString());
        }
        return new PatternImportDeferredChargesSnapshot(nextXhs, nextLegend);
    }

    boolean hasAny() {
        return xhsImport != null || aiLegendAnalysis != null;
    }

    /**
     * Absent charges add nothing and coverage is not considered: costs 20 and 10 give 30, and no
     * charges give 0.
     */
    int totalCost() {
        int total = 0;
        if (xhsImport != null) {
            total += xhsImport.cost;
        }
        if (aiLegendAnalysis != null) {
            total += aiLegendAnalysis.cost;
        }
        return total;
    }
}
