package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Intent helpers.
 */
public class IntentUtils {
    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Starts a background service. From Android 8 a background app may not start one, and
     * startService throws IllegalStateException; the start is then skipped and logged.
     */
    public static void startService(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            bfgLog.w(TAG, "Unable to start service " + intent.getComponent() + " while the app is in the background", e);
        }
    }
}
