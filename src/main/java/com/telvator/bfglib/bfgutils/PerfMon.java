package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgSettings;

import java.util.HashMap;
import java.util.Locale;

/**
 * Utility class used to track the runtime of a process.
 */
public class PerfMon {
    private static final String TAG = "PerfMon";
    private static boolean sIsEnabled = true;
    private static boolean sIsEnabledHasBeenSet = false;
    private static final boolean SHOULD_LOG_START_TIME = false;

    @NonNull
    private static HashMap<String, Long> mModuleTracking = new HashMap<>();

    /**
     * Start tracking of a particular process.
     *
     * @param moduleName the name of the process.
     */
    public static void start(@NonNull String moduleName) {
        bfgAssert.isNotNull(moduleName, "moduleName cannot be null in start");
        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the measured duration.
        // Starting the same name again overwrites the earlier start time.
        long startTime = SystemClock.elapsedRealtime();
        mModuleTracking.put(moduleName, startTime);
    }

    /**
     * Stop tracking of a particular process and log out the time it took to execute.
     *
     * @param moduleName the name of the process.
     */
    public static void stop(@NonNull String moduleName) {
        bfgAssert.isNotNull(moduleName, "moduleName cannot be null in stop");
        long stopTime = SystemClock.elapsedRealtime();

        // The enablePerfMon setting is read on the first stop() and then kept for the life of the
        // process.
        if (!sIsEnabledHasBeenSet) {
            sIsEnabled = bfgSettings.getBoolean("enablePerfMon", true);
            sIsEnabledHasBeenSet = true;
        }

        if (sIsEnabled) {
            Long moduleStartTime = mModuleTracking.get(moduleName);
            if (moduleStartTime != null) {
                // For example, a start at 1000 and a stop at 1250 log "X completed in 250 ms".
                bfgLog.i(TAG, String.format(Locale.US, "%s completed in %d ms", moduleName, (stopTime - moduleStartTime)));
            } else {
                bfgLog.i(TAG, String.format(Locale.US, "Attempted to stop %s without starting it", moduleName));
            }
        }
        // The entry is removed even when logging is disabled, so each start() is used by at most
        // one stop().
        mModuleTracking.remove(moduleName);
    }
}
