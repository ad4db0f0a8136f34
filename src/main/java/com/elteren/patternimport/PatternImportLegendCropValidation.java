/*
 * Size checks for a crop selection and a rough decoded-byte estimate for a Base64 data URL.
 */
package com.elteren.patternimport;

/** 裁切尺寸校验与 Base64 体积估算 */
final class PatternImportLegendCropValidation {
    /** 选区宽高均超过整图 60% 即视为过大 */
    static final double MAX_RATIO = 0.6;

    /**
     * Too large when both sides exceed 60% of the image; e.g. 700×500 in 1000×1000 is not (500 ≤
     * 600), so the rounded size falls to the canvas draw limit check.
     */
    static boolean isAreaTooLarge(float w, float h, float iw, float ih) {
        if (w > iw * MAX_RATIO && h > ih * MAX_RATIO) {
            return true;
        }
        return PatternImportLegendBitmapGuard.exceedsCanvasDrawLimit(
                Math.round(w), Math.round(h));
    }

    /** 约等于解码后二进制字节数 */
    static int base64ByteSize(String dataUrl) {
        String base64 = dataUrl.contains(",")
                ? dataUrl.substring(dataUrl.indexOf(',') + 1) : dataUrl;
        int pad = base64.endsWith("==") ? 2 : base64.endsWith("=") ? 1 : 0;
        return Math.max(0, base64.length() * 3 / 4 - pad);
    }

    static boolean isPayloadTooLarge(String dataUrl, int maxBytes) {
        return base64ByteSize(dataUrl) > maxBytes;
    }
}
