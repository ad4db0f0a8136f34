/*
 * Builds the confirmation text shown before finishing a pattern import. Each deferred charge in
 * the snapshot becomes one line, saying either that the monthly card covers it or what it costs. A
 * total with the current balance follows when something is billable; otherwise a covered notice
 * follows when something is covered. Text comes from a label map with built-in Chinese fallbacks,
 * and empty lines are dropped when the lines are joined.
 */
package com.elteren.patternimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PatternImportDeferredBillingMessageBuilder {
    private PatternImportDeferredBillingMessageBuilder() {
    }

    /**
     * Coverage flags and the billable total come from coverage; the total is not recomputed from
     * the snapshot. For example, with billableTotal 30 and points 120, the total line becomes "合计
     * 30 积分（当前余额 120）".
     */
    static String billMessage(
        PatternImportDeferredChargesSnapshot snapshot,
        PatternImportDeferredBillingCoverage coverage,
        Map<String, String> labels,
        int points
    ) {
        List<String> lines = new ArrayList<String>();
        lines.add(str(labels, "finishConfirmMsg", "确认完成所有网格与色号的匹配？"));
        lines.add("");
        if (snapshot.xhsImport != null) {
            if (coverage.xhsCovered) {
                lines.add(str(labels, "deferredBillXhsCovered", "小红书导入已由月卡覆盖"));
            } else {
                String template = str(labels, "deferredBillXhsPattern", "小红书导入（图纸）：{{cost}} 积分");
                lines.add(template.replace("{{cost}}", String.valueOf(snapshot.xhsImport.cost)));
            }
        }
        if (snapshot.aiLegendAnalysis != null) {
            if (coverage.aiCovered) {
                lines.add(str(labels, "deferredBillAiLegendCovered", "图例识别已由月卡覆盖"));
            } else {
                String template = str(labels, "deferredBillAiLegend", "AI 识别图例：{{cost}} 积分");
                lines.add(template.replace("{{cost}}", String.valueOf(snapshot.aiLegendAnalysis.cost)));
            }
        }
        if (coverage.hasBillable) {
            String totalLine = str(labels, "deferredBillTotal", "合计 {{total}} 积分（当前余额 {{balance}}）");
            lines.add(totalLine.replace("{{total}}", String.valueOf(coverage.billableTotal)).replace("{{balance}}", String.valueOf(points)));
            lines.add(str(labels, "deferredBillHint", "确认后将从账户扣除上述积分并生成图纸。"));
            // Its fallback is empty, so this line only appears when the label map supplies a
            // non-empty value.
            lines.add(str(labels, "deferredBillMonthlyCardGuide", ""));
        } else if (coverage.hasCovered) {
            lines.add(str(labels, "deferredBillMonthlyCardCovered", "月卡已覆盖本次费用"));
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Null or empty entries are skipped, and a newline goes only between kept lines, so
            // the result has no blank lines and no trailing newline.
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * A label that is present but empty falls back just like a missing one, and a null map always
     * yields the fallback.
     */
    private static String str(Map<String, String> labels, String key, String fallback) {
        if (labels != null) {
            String value = labels.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return fallback;
    }
}
