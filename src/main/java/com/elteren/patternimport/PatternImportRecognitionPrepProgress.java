/*
 * Chooses the status text for a numbered preparation step: a non-empty i18n entry under
 * "recognitionPrep" plus the step number wins, otherwise built-in Chinese text is used, with a
 * generic form for steps outside 1 to 4.
 */
package com.elteren.patternimport;

import java.util.Map;

final class PatternImportRecognitionPrepProgress {
    static final int STEP_COUNT = 4;

    private PatternImportRecognitionPrepProgress() {
    }

    static String message(Map<String, String> i18n, int step) {
        // Step 2 looks up the key "recognitionPrep2".
        String key = "recognitionPrep" + step;
        if (i18n != null) {
            String value = i18n.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return fallback(step);
    }

    private static String fallback(int step) {
        switch (step) {
            case 1:
                return "正在准备资源 1：生成微调预览";
            case 2:
                return "正在准备资源 2：激活识别模型";
            case 3:
                return "正在准备资源 3：初始化识别引擎";
            case 4:
                return "正在准备资源 4：准备格子采样";
            default:
                return "正在准备资源 " + step;
        }
    }
}
