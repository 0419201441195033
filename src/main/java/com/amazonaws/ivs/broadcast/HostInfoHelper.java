/*
 * Captures a snapshot of the host app's package name, version, SDK levels and low-RAM status from
 * a Context at construction; its fields are not refreshed afterwards.
 */
package com.amazonaws.ivs.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

class HostInfoHelper {
    String packageName, versionName;
    int versionCode;
    int targetSdkVersion;
    /**
     * A value of -1 means unknown. minSdkVersion is always overwritten, but compileSdkVersion
     * stays -1 below API 31.
     */
    int minSdkVersion = -1;
    int compileSdkVersion = -1;
    boolean isLowMemoryDevice;

    HostInfoHelper(Context context) {
        this.packageName = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(this.packageName, 0);
            this.versionCode = pi.versionCode;
            this.versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            this.versionName = "?";
        }

        ApplicationInfo ai = context.getApplicationInfo();
        this.targetSdkVersion = ai.targetSdkVersion;
        this.minSdkVersion = ai.minSdkVersion;
        // ApplicationInfo.compileSdkVersion is only available from Android S (API 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.compileSdkVersion = ai.compileSdkVersion;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.isLowMemoryDevice = am.isLowRamDevice();
    }
}
