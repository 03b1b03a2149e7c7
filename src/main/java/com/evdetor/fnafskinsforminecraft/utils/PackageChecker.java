/*
 * Reports whether a package is installed; any exception from the lookup, including
 * NameNotFoundException, yields false.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

}
