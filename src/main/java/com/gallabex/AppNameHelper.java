/*
 * Resolves the application's display name, either from its label resource or from the label loaded
 * through the package manager.
 */
package com.gallabex;

import android.content.Context;

/**
 * The application's name, e.g. for share texts.
 */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** The string resource of the application's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The application's name from the given label resource, or the loaded label when it is 0. */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        // loadLabel falls back to the package name when the application has no label at all.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
