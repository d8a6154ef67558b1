/*
 * Reads the installed package's version name from the package manager, and returns an empty string
 * when the lookup by package name fails.
 */
package com.gallabex;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application's version as the package manager reports it.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
