/*
 * Captures the device hardware figures: total RAM in bytes, available processor count and a
 * neural-accelerator flag. current() fills them from ActivityManager and Runtime.
 */
package com.elteren.patternimport;

import android.app.ActivityManager;
import android.content.Context;

class PatternImportDeviceCapabilities {
    final long physicalRamBytes;
    final int processorCount;
    final boolean hasNeuralAccelerator;

    PatternImportDeviceCapabilities(long physicalRamBytes, int processorCount, boolean hasNeuralAccelerator) {
        this.physicalRamBytes = physicalRamBytes;
        this.processorCount = processorCount;
        this.hasNeuralAccelerator = hasNeuralAccelerator;
    }

    static PatternImportDeviceCapabilities current(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If the service is unavailable, the fresh MemoryInfo keeps its default totalMem of 0.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        int processorCount = Runtime.getRuntime().availableProcessors();
        // Reports hasNeuralAccelerator as true on every device.
        return new PatternImportDeviceCapabilities(memoryInfo.totalMem, processorCount, true);
    }
}
