/*
 * Maps a tier from 0 to 100 onto recognition tuning values by linear interpolation, and builds the
 * batch-size hint shown to the user from the same profile. Tiers outside 0 to 100 are clamped
 * first, so every entry point sees the same range.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

/** Maps a performance tier (0-100) to recognition parameters and a hint text. */
class PatternImportRecognitionPerformance {

  enum JpegSessionReuse {
    PER_CELL,
    PER_ROW
  }

  static class SamplingContext {
    final int cols;
    final int rows;
    final float selectionWidth;
    final float selectionHeight;

    SamplingContext(int cols, int rows, RectF rectPx) {
      this.cols = cols;
      this.rows = rows;
      this.selectionWidth = rectPx.width();
      this.selectionHeight = rectPx.height();
    }
  }

  static class Profile {
    final int batchSize;
    final int maxConcurrentSamples;
    final int checkpointEveryNBatches;
    final JpegSessionReuse jpegSessionReuse;
    final int inferencePipelineDepth;

    Profile(
        int batchSize,
        int maxConcurrentSamples,
        int checkpointEveryNBatches,
        JpegSessionReuse jpegSessionReuse,
        int inferencePipelineDepth) {
      this.batchSize = batchSize;
      this.maxConcurrentSamples = maxConcurrentSamples;
      this.checkpointEveryNBatches = checkpointEveryNBatches;
      this.jpegSessionReuse = jpegSessionReuse;
      this.inferencePipelineDepth = inferencePipelineDepth;
    }
  }

  /**
   * Example: tier 50 gives t = 0.5, so batch 16 + 1008 * 0.5 = 520, 5 concurrent samples,
   * checkpoint every round(8.5) = 9 batches, and pipeline depth round(2.5) = 3; tier 0 gives 16,
   * 2, 1, PER_CELL, 1.
   */
  static Profile tierToProfile(int tier) {
    tier = clampTier(tier);
    float t = tier / 100f;
    return new Profile(
        lerpInt(16, 1024, t),
        lerpInt(2, 8, t),
        lerpInt(1, 16, t),
        t >= 0.10f ? JpegSessionReuse.PER_ROW : JpegSessionReuse.PER_CELL,
        lerpInt(1, 4, t));
  }

  /**
   * Returns 50 for any capabilities, so the recommendation sits mid-range.
   */
  static int recommendTier(PatternImportDeviceCapabilities caps) {
    return 50;
  }

  /**
   * The text depends only on the clamped tier; caps and sampling play no part in it.
   */
  static String summaryText(
      int tier, PatternImportDeviceCapabilities caps, SamplingContext sampling) {
    return hintText(clampTier(tier));
  }

  static String hintText(int tier) {
    tier = clampTier(tier);
    Profile p = tierToProfile(tier);
    String strategy;
    // Below 20 the hint stresses lower power use and more frequent progress saving; above 80 it
    // stresses speed at the cost of possibly losing a little more progress if interrupted.
    if (tier < 20) {
      strategy = "更省电，进度保存更频繁";
    } else if (tier > 80) {
      strategy = "更快，意外中断可能多丢少量进度";
    } else {
      strategy = "速度与稳定性均衡";
    }
    return "批次 " + p.batchSize + " · " + strategy;
  }

  private static int clampTier(int tier) {
    return Math.max(0, Math.min(100, tier));
  }

  private static int lerpInt(int a, int b, float t) {
    // Math.round rounds .5 up, which is why 8.5 becomes 9.
    return Math.round(a + (b - a) * t);
  }
}
