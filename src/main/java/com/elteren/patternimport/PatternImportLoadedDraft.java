/*
 * Holds one saved pattern-import draft as a set of values fixed at construction: grid size,
 * selection rectangle, source image size and file, cell grid, palette key, confidence threshold,
 * resume and legend flags, and any deferred charges. The constructor assigns every field directly,
 * so the draft keeps the caller's references to the grid, selection and legend list.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class PatternImportLoadedDraft {
  final String projectId;
  final int cols;
  final int rows;
  final RectF selection;
  final int imageWidth;
  final int imageHeight;
  final File imageFile;
  final List<List<String>> grid;
  final String paletteKey;
  final double confidenceThreshold;
  final String sourceFileName;
  final boolean resumeRefine;
  final boolean legendUnlocked;
  final List<PatternImportCustomLegendEntry> customLegend;
  final PatternImportLegendDeferredCharge deferredAiLegendCharge;
  final PatternImportXhsDeferredCharge deferredXhsImport;

  PatternImportLoadedDraft(
    String projectId,
    int cols,
    int rows,
    RectF selection,
    int imageWidth,
    int imageHeight,
    File imageFile,
    List<List<String>> grid,
    String paletteKey,
    double confidenceThreshold,
    String sourceFileName,
    boolean resumeRefine,
    boolean legendUnlocked,
    List<PatternImportCustomLegendEntry> customLegend,
    PatternImportLegendDeferredCharge deferredAiLegendCharge,
    PatternImportXhsDeferredCharge deferredXhsImport
  ) {
    this.projectId = projectId;
    this.cols = cols;
    this.rows = rows;
    this.selection = selection;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.imageFile = imageFile;
    this.grid = grid;
    this.paletteKey = paletteKey;
    this.confidenceThreshold = confidenceThreshold;
    this.sourceFileName = sourceFileName;
    this.resumeRefine = resumeRefine;
    this.legendUnlocked = legendUnlocked;
    // A null legend becomes a new empty list, so readers can iterate customLegend without a null
    // check; every other reference field may still be null.
    this.customLegend = customLegend == null ? new ArrayList<>() : customLegend;
    this.deferredAiLegendCharge = deferredAiLegendCharge;
    this.deferredXhsImport = deferredXhsImport;
  }
}
