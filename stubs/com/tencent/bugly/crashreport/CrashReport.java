// Stand-in for Tencent Bugly's crash reporting (a crash-report service, not rebuilt): it keeps what the
// app gives it (app id from the manifest, app version, user id) so that the effect can be seen, and
// sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class CrashReport {

    private static final String TAG = "CrashReport";
    private static volatile String appId;
    private static volatile String appVersion;
    private static volatile String userId;

    private CrashReport() {
    }

    /** Reads the app id from the manifest's {@code BUGLY_APPID} meta-data, as the real SDK does. */
    public static void initCrashReport(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String id = info.metaData != null ? info.metaData.getString("BUGLY_APPID") : null;
            if (id == null || id.isEmpty()) {
                throw new IllegalStateException("BUGLY_APPID missing from the manifest");
            }
            appId = id;
            Log.i(TAG, "initCrashReport appId=" + id);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setAppVersion(Context context, String version) {
        appVersion = version;
        Log.i(TAG, "setAppVersion " + version);
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public static String getAppID() {
        return appId;
    }

    public static String getAppVer() {
        return appVersion;
    }

    public static String getUserId() {
        return userId;
    }
}
