package com.tordenix.rum.android.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version code from its package.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The package's version code, or 0 when the package cannot be read. */
    public static long getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
