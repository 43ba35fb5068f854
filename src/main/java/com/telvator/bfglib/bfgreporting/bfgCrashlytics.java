package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

/**
 * Encapsulates calls to crashlytics SDK.
 */
public class bfgCrashlytics {

    private static final String TAG = bfgCrashlytics.class.getSimpleName();

    @Nullable
    private static bfgCrashlytics sSharedInstance;
    /**
     * Callers of sharedInstance block on this gateway until initialize() has run at least once.
     */
    private static final Gateway sGateway = new Gateway(TAG);

    public static void initialize() {
        // The instance and the Fabric setup are created only on the first call. Later calls only
        // reopen the gateway.
        if (sSharedInstance == null) {
            sSharedInstance = new bfgCrashlytics();

            Crashlytics crashlytics = new Crashlytics.Builder().core(
                    new CrashlyticsCore.Builder()
                            .disabled(false)
                            .build())
                    .build();
            // This needs bfgManager's base context to be set before initialize() is called.
            Fabric.with(new Fabric.Builder(bfgManager.getBaseContext())
                    .kits(crashlytics)
                    .initializationCallback(new InitializationCallback<Fabric>() {
                        @Override
                        public void success(Fabric fabric) {
                            bfgLog.debug(TAG, "Fabric initialized successfully");
                        }

                        @Override
                        public void failure(@NonNull Exception exception) {
                            // An initialization failure is only logged. The instance is still
                            // published, and the setters then depend on Crashlytics.getInstance().
                            if (bfgAssert.isNotNull(exception, "Unknown error occurred while attempting to initialize Fabric.")) {
                                bfgLog.e(TAG, "Fabric initialization failed:  " + exception.getMessage());
                            }
                        }
                    }).build());
        }

        // The gateway is opened even on repeat calls, after the instance field has been assigned.
        sGateway.open();
    }

    @NonNull
    public static bfgCrashlytics sharedInstance() {
        // Blocks the calling thread until initialize() opens the gateway. Avoid calling this from
        // a thread that initialize() itself waits on.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Sets a custom key-value pair.
     *
     * @param key   key associated with custom value to be set.  Cannot be null, cannot be empty.
     * @param value string to associate with key.  Can be null.
     */
    public void setString(@NonNull String key,
                          @Nullable String value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setString(key, value);
        }
    }

    /**
     * Sets a custom key-value pair.
     *
     * @param key   key associated with custom value to be set.  Cannot be null, cannot be empty.
     * @param value boolean to associate with key.
     */
    public void setBoolean(@NonNull String key, boolean value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setBool(key, value);
        }
    }

    /**
     * Sets a custom key-value pair.
     *
     * @param key   key associated with custom value to be set.  Cannot be null, cannot be empty.
     * @param value float to associate with key.
     */
    public void setFloat(@NonNull String key, float value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setFloat(key, value);
        }
    }

    /**
     * Sets a custom key-value pair.
     *
     * @param key   key associated with custom value to be set.  Cannot be null, cannot be empty.
     * @param value int to associate with key.
     */
    public void setInt(@NonNull String key, int value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setInt(key, value);
        }
    }

    /**
     * Sets a custom key-value pair.
     *
     * @param key   key associated with custom value to be set.  Cannot be null, cannot be empty.
     * @param value double to associate with key.
     */
    public void setDouble(@NonNull String key, double value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setDouble(key, value);
        }
    }

    /**
     * Performs basic checks to ensure bfgCrashlytics is instantiated and parameters passed in correctly.
     * @param key param to be checked
     * @return true if we can set a custom key with the value, else false.
     */
    private boolean canSetCustomKey(@NonNull String key) {
        // Every setter goes through this check, so a missing Crashlytics instance or an empty key
        // turns the call into a logged no-op.
        if (Crashlytics.getInstance() == null) {
            bfgLog.e(TAG, "Crashlytics instance is null, cannot set custom key value pair.");
            return false;
        }
        if (TextUtils.isEmpty(key)) {
            bfgLog.e(TAG, "Key value required in order to set key value pair.");
            return false;
        }
        return true;
    }
}
