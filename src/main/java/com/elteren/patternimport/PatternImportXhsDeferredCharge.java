package com.elteren.patternimport;

import androidx.annotation.NonNull;

/** Details of an XHS import charge whose follow-up is deferred. */
final class PatternImportXhsDeferredCharge {
  final int cost;
  final String importType;
  /**
   * Fields are final and set only here. cost is stored as given, with no range check.
   */
  final String chargeId;

  PatternImportXhsDeferredCharge(int cost, @NonNull String importType, @NonNull String chargeId) {
    this.cost = cost;
    this.importType = importType;
    this.chargeId = chargeId;
  }
}
