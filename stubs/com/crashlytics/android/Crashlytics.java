// Stand-in for Crashlytics (crash-report service): a Fabric kit that keeps the custom keys, the
// user id, the log lines and the logged exceptions in memory (nothing is sent). A disabled core
// keeps nothing. Like the real kit, the static calls throw IllegalStateException before
// Fabric.with has started it, and getInstance() is null then.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static setters, log and logException find the kit started through Fabric and store into this
 * instance's in-memory maps and lists under its lock, unless its core was built disabled. A
 * Builder given no core uses an enabled one. The getters return copies, so later changes by a
 * caller never reach the stored data.
 */
public class Crashlytics extends Kit<Void>
{
    private final CrashlyticsCore mCore;
    private final Map<String, String> mKeys = new LinkedHashMap<>();
    private final List<String> mLogLines = new ArrayList<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
    private String mUserIdentifier;

    private Crashlytics(CrashlyticsCore core)
    {
        mCore = core;
    }

    public static Crashlytics getInstance()
    {
        return Fabric.getKit(Crashlytics.class);
    }

    private static Crashlytics started()
    {
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null)
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) prior to calling Crashlytics.getInstance()");
        return crashlytics;
    }

    private synchronized void putKey(String key, String value)
    {
        if (!mCore.isDisabled())
            mKeys.put(key, value);
    }

    public static void setString(String key, String value) { started().putKey(key, value); }

    public static void setBool(String key, boolean value) { started().putKey(key, Boolean.toString(value)); }

    public static void setFloat(String key, float value) { started().putKey(key, Float.toString(value)); }

    public static void setInt(String key, int value) { started().putKey(key, Integer.toString(value)); }

    public static void setDouble(String key, double value) { started().putKey(key, Double.toString(value)); }

    public static void setUserIdentifier(String identifier)
    {
        Crashlytics crashlytics = started();
        synchronized (crashlytics)
        {
            if (!crashlytics.mCore.isDisabled())
                crashlytics.mUserIdentifier = identifier;
        }
    }

    public static void log(String msg)
    {
        Crashlytics crashlytics = started();
        synchronized (crashlytics)
        {
            if (!crashlytics.mCore.isDisabled())
                crashlytics.mLogLines.add(msg);
        }
    }

    public static void logException(Throwable throwable)
    {
        Crashlytics crashlytics = started();
        synchronized (crashlytics)
        {
            if (!crashlytics.mCore.isDisabled())
                crashlytics.mExceptions.add(throwable);
        }
    }

    // What a crash report would carry, read by tests.
    public synchronized Map<String, String> getKeys() { return new LinkedHashMap<>(mKeys); }

    public synchronized String getUserIdentifier() { return mUserIdentifier; }

    public synchronized List<String> getLogLines() { return new ArrayList<>(mLogLines); }

    public synchronized List<Throwable> getLoggedExceptions() { return new ArrayList<>(mExceptions); }

    public static class Builder
    {
        private CrashlyticsCore mCore = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core)
        {
            mCore = core;
            return this;
        }

        public Crashlytics build()
        {
            return new Crashlytics(mCore);
        }
    }
}
