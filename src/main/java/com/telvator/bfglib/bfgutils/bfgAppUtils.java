package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

/**
 * Utility class to perform a set of tasks and check flags based on the current app state.
 */
public class bfgAppUtils {
    private static final String TAG = "bfgAppUtils";
    private static final Object sSessionStatusLock = new Object();
    private static Boolean sIsFirstLaunchSession = null;

    /**
     * Enables the provided components.
     *
     * @param context the application context.
     * @param cn      the {@link ComponentName} containing the package name and the class to enable.
     */
    public static void enableComponentInManifest(Context context, ComponentName cn) {
        if (context != null && cn != null) {
            // DONT_KILL_APP changes the component state without killing the running process. A
            // null argument is only logged.
            context.getPackageManager().setComponentEnabledSetting(
                    cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        } else {
            bfgLog.e(TAG, "NullPointerException: Unable to add component.");
        }
    }

    /**
     * Disables the requested component from the manifest. This is desired if a component is only
     * requested under certain configurations or with certain data dependencies.
     *
     * @param context the application context.
     * @param cn      the {@link ComponentName} containing the package name and the class to disable.
     */
    public static void removeComponentFromManifest(Context context, ComponentName cn) {
        if (context != null && cn != null) {
            context.getPackageManager().setComponentEnabledSetting(
                    cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        } else {
            bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
        }
    }

    /**
     * Returns 0 when the context is null or the package lookup fails, so callers must treat 0 as
     * "unknown".
     */
    public static int getTargetSdkVersion(Context context) {
        int sdkVersion = 0;
        if (context == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
            return sdkVersion;
        }

        PackageManager pManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                sdkVersion = applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bfgLog.e(TAG, "Name not found in package manager: " + e);
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
        }
        return sdkVersion;
    }

    /**
     * Get the appstore that the app was downloaded from.
     *
     * @return String of the appstore
     */
    public static String getAppStoreName() {
        String appstoreName;
        try {
            // The store name is always lowercased, which the google/amazon checks below depend on.
            appstoreName = bfgPurchase.sharedInstance().getAppstoreName().toLowerCase();

        } catch (IllegalStateException e) {
            bfgLog.d(TAG, "Attempted to get store name before bfgManager was initialized");
            String manufacturer = Build.MANUFACTURER;

            if (manufacturer.equalsIgnoreCase("amazon")) {
                appstoreName = "amazon";
            } else {
                appstoreName = "google";
            }
        }
        return appstoreName;
    }

    /**
     * Convenience function to determine if the app was installed from Google Play.
     *
     * @return true if the app was installed from Google Play, false if not.
     */
    public static boolean wasInstalledFromGoogle() {
        return getAppStoreName().equalsIgnoreCase("google");
    }

    /**
     * Convenience function to determine if the app was installed from the Amazon appstore.
     *
     * @return true if the app was installed from Amazon, false if not.
     */
    public static boolean wasInstalledFromAmazon() {
        return getAppStoreName().equalsIgnoreCase("amazon");
    }

    /**
     * The result is fixed on the first call. It stays true for the whole session in which the
     * install is reported, even after installReported() sets "first_launch".
     */
    public static boolean isFirstLaunchSession() {
        synchronized (sSessionStatusLock) {
            if (sIsFirstLaunchSession == null) {
                sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
            }
            return sIsFirstLaunchSession;
        }
    }

    public static void firstLaunchSessionEnded() {
        // Re-reads the flag, so after installReported() the cached value becomes false.
        synchronized (sSessionStatusLock) {
            sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
        }
    }

    public static void installReported() {
        bfgLog.debug(TAG, "First install for this user.");
        // Written at once so the flag survives a restart.
        bfgSettings.set("first_launch", true);
        bfgSettings.write();
    }

    public static void finishActivity(@NonNull Activity activity) {
        // Activities that are already finishing are skipped, so finish() is not called on them
        // again.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
