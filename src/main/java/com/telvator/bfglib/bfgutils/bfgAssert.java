/*
 * Provides soft assertions: each check logs its message at warn level when the condition fails and
 * returns whether it held, never throwing. Callers use the result as a guard, for example `if
 * (bfgAssert.isNotNull(x, msg))`, and skip their work on failure.
 */
package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Utility class to verify validity of values and conditions.
 */
public class bfgAssert {
    private static final String TAG = "bfgAssert";

    public static boolean isNotNull(@NonNull Object object, @Nullable String message) {
        // A null message is replaced by a default text; isFalse and isTrue pass a null message to
        // the log as is.
        return isTrue((object != null), (message == null) ? "Unexpected null value" : message);
    }

    public static boolean isNull(@NonNull Object object, @Nullable String message) {
        return isTrue((object == null), (message == null) ? "Unexpected non-null value" : message);
    }

    public static boolean isFalse(boolean condition, @Nullable String message) {
        return isTrue((!condition), message);
    }

    public static boolean isTrue(boolean condition, @Nullable String message) {
        if (!condition) {
            bfgLog.w(TAG, message);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when param is null, which is also the case that logs. Non-null gives false
     * without logging.
     */
    public static boolean nullParameter(Object param) {
        return (param == null && !isTrue((param != null), "Null value provided for a @NonNull parameter"));
    }

    public static boolean nullParameter(Object param, @Nullable String paramName) {
        // Includes the parameter name in the warning when one is given, for example "Null value
        // provided for @NonNull parameter 'activity'".
        return (param == null && !isTrue((param != null), (paramName != null) ? String.format(Locale.US, "Null value provided for @NonNull parameter '%s'", paramName) : "Null value provided for a @NonNull parameter"));
    }
}
