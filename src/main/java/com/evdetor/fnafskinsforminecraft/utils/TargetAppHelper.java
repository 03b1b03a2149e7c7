/*
 * Checks for, and stops, the app whose package name is R.string.mc_package.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.evdetor.fnafskinsforminecraft.R;

public class TargetAppHelper {

    public static boolean hasTargetApp(Context context) {
        String packageName = context.getString(R.string.mc_package);
        if (PackageChecker.isPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    /**
     * killBackgroundProcesses ends that package's processes only while they are in the background,
     * and it requires the KILL_BACKGROUND_PROCESSES permission.
     */
    public static void killTargetApp(Context context) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(context.getString(R.string.mc_package));
    }

}
