/*
 * Immutable pairing of a charge cost with its charge id, both fixed at construction.
 */
package com.elteren.patternimport;

final class PatternImportLegendDeferredCharge {
    final int cost;
    final String chargeId;

    PatternImportLegendDeferredCharge(int cost, String chargeId) {
        this.cost = cost;
        this.chargeId = chargeId;
    }
}
