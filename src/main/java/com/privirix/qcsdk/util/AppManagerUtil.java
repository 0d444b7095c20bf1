/*
 * Asks the platform about other apps: ActivityManager for running processes and PackageManager for
 * installed packages.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class AppManagerUtil {
    /** True when a running process belongs to the package. */
    public static boolean isAppRuning(Activity activity, String packageName) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a null process list is treated as not running.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A match on the process name or on any package loaded in that process counts.
            if (packageName.equals(info.processName)
                    || (info.pkgList != null && Arrays.asList(info.pkgList).contains(packageName))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppPackageInstalled(Activity activity, String packageName) {
        try {
            return activity.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
