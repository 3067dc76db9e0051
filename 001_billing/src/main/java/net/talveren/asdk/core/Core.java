/*
 * Keeps the host's application context for the whole library, so setContext must run before any
 * other call reads getContext. getAppVersion asks the package manager about the host's own
 * package.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Holds the host app's context, kept by GreePlatform.initialize.
 */
public class Core {
    private static Context sContext;

    public static void setContext(Context context) {
        // Storing the application context rather than the passed one keeps this static field from
        // holding an Activity.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The host app's versionName, or null when the package is not found.
     */
    public static String getAppVersion() {
        try {
            return sContext.getPackageManager()
                    .getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.printStackTrace("Core", e);
            return null;
        }
    }
}
