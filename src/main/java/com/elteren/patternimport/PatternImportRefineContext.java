/*
 * Bundles what the refine workspace shares: project id, selection and grid size, image decoding
 * and recognition inputs, palette, UI strings, legend state, pending charges and thumbnail strip
 * settings. Most fields are final and set once. legendUnlocked and the two deferred charges can be
 * reassigned later. customLegend is a list owned by this object whose contents can change.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 微调工作区共享上下文。 */
final class PatternImportRefineContext {
    final String projectId;
    final RectF selection;
    final int cols;
    final int rows;
    final PatternImportRegionDecoder regionDecoder;
    final File imageFile;
    final PatternImportCnnBackend cnnBackend;
    final String paletteKey;
    final int imageWidth;
    final int imageHeight;
    final boolean developerMode;
    /**
     * Never null: a null argument becomes an empty map that cannot be modified.
     */
    final Map<String, String> uiStrings;
    /** 自定义图例是否已解锁。 */
    boolean legendUnlocked;
    /**
     * Filled from the argument into this object's own list, so later adds or removes here leave
     * the caller's list unchanged. A null argument leaves it empty.
     */
    final List<PatternImportCustomLegendEntry> customLegend = new ArrayList<>();
    /** 延迟结算的 AI 图例点数。 */
    PatternImportLegendDeferredCharge deferredAiLegendCharge;
    /** 延迟结算的 XHS 导入点数。 */
    PatternImportXhsDeferredCharge deferredXhsImport;
    /** 图例裁剪 PNG 最大字节数。 */
    final int legendCropMaxPayloadBytes;
    /** partimg 预览条目目录。 */
    final File thumbnailPreviewDir;
    /** 条目行数。 */
    final int thumbnailStripRows;
    /** 全图裁剪框，用于切水平条带。 */
    final RectF thumbnailSelection;
    /**
     * Dimensions kept separately from imageWidth and imageHeight, so the two pairs may differ.
     */
    final int thumbnailImageWidth;
    final int thumbnailImageHeight;

    PatternImportRefineContext(
            String projectId,
            RectF selection,
            int cols,
            int rows,
            PatternImportRegionDecoder regionDecoder,
            File imageFile,
            PatternImportCnnBackend cnnBackend,
            String paletteKey,
            int imageWidth,
            int imageHeight,
            boolean developerMode,
            Map<String, String> uiStrings,
            boolean legendUnlocked,
            List<PatternImportCustomLegendEntry> customLegend,
            PatternImportLegendDeferredCharge deferredAiLegendCharge,
            PatternImportXhsDeferredCharge deferredXhsImport,
            int legendCropMaxPayloadBytes,
            File thumbnailPreviewDir,
            int thumbnailStripRows,
            RectF thumbnailSelection,
            int thumbnailImageWidth,
            int thumbnailImageHeight) {
        // A null project id becomes an empty string, so readers can use it without a null check.
        this.projectId = projectId == null ? "" : projectId;
        this.selection = selection;
        this.cols = cols;
        this.rows = rows;
        this.regionDecoder = regionDecoder;
        this.imageFile = imageFile;
        this.cnnBackend = cnnBackend;
        this.paletteKey = paletteKey;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.developerMode = developerMode;
        this.uiStrings = uiStrings == null ? Collections.emptyMap() : uiStrings;
        this.legendUnlocked = legendUnlocked;
        if (customLegend != null) {
            this.customLegend.addAll(customLegend);
        }
        this.deferredAiLegendCharge = deferredAiLegendCharge;
        this.deferredXhsImport = deferredXhsImport;
        this.legendCropMaxPayloadBytes = legendCropMaxPayloadBytes;
        this.thumbnailPreviewDir = thumbnailPreviewDir;
        this.thumbnailStripRows = thumbnailStripRows;
        this.thumbnailSelection = thumbnailSelection;
        this.thumbnailImageWidth = thumbnailImageWidth;
        this.thumbnailImageHeight = thumbnailImageHeight;
    }
}
