/*
 * Wraps each Android Logcat level so that every message is also sent to Crashlytics as a
 * breadcrumb. Each v/d/i/w/e/wtf overload first passes its arguments to logToCrashlytics, which
 * decides how to format them. It then forwards to android.util.Log only when bfgAssert.isNotNull
 * accepts the tag and message, and it returns Log's result or 0. The two debug overloads have
 * empty bodies, so calls to them log nothing. The class is final, has only static members and
 * holds no state.
 */
package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class bfgLog
{
	public static int v(@NonNull String tag, @NonNull String msg)
	{
		// Crashlytics is called before the null checks, so even a call with a null tag or message
		// leaves a Crashlytics record.
		logToCrashlytics(tag, msg, null);

		// Stays 0 when either null check fails, which tells the caller that nothing reached
		// Logcat.
		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in v") && bfgAssert.isNotNull(msg, "msg param cannot be null in v")) {
			retVal = android.util.Log.v(tag, msg);
		}

		return retVal;
	}

	public static int v(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in v with throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in v with throwable")) {
			retVal = Log.v(tag, msg, tr);
		}

		return retVal;
	}

	public static int d(@NonNull String tag, @NonNull String msg)
	{
		logToCrashlytics(tag, msg, null);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in d") && bfgAssert.isNotNull(msg, "msg param cannot be null in d")) {
			retVal = Log.d(tag, msg);
		}

		return retVal;
	}

	/**
	 * Both debug overloads are empty: they reach neither Crashlytics nor Logcat.
	 */
	public static void debug(@NonNull String tag, @NonNull String msg)
	{
	}

	public static void debug(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
	}

	public static int d(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in d with throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in d with throwable")) {
			retVal = Log.d(tag, msg, tr);
		}

		return retVal;
	}

	public static int i(@NonNull String tag, @NonNull String msg)
	{
		logToCrashlytics(tag, msg, null);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in i") && bfgAssert.isNotNull(msg, "msg param cannot be null in i")) {
			retVal = Log.i(tag, msg);
		}

		return retVal;
	}

	public static int i(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in i with throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in i with throwable")) {
			retVal = Log.i(tag, msg, tr);
		}

		return retVal;
	}

	public static int w(@NonNull String tag, @NonNull String msg)
	{
		logToCrashlytics(tag, msg, null);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in w") && bfgAssert.isNotNull(msg, "msg param cannot be null in w")) {
			retVal = Log.w(tag, msg);
		}

		return retVal;
	}

	public static int w(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in w with msg and throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in w with msg and throwable")) {
			retVal = Log.w(tag, msg, tr);
		}

		return retVal;
	}

	public static int w(@NonNull String tag, @Nullable Throwable tr)
	{
		// A null message makes logToCrashlytics record just the tag, plus the throwable when it is
		// not null.
		logToCrashlytics(tag, null, tr);

		int retVal = 0;
		// Only the tag is checked, because this overload takes no message.
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in w with throwable")) {
			retVal = Log.w(tag, tr);
		}

		return retVal;
	}

	public static int e(@NonNull String tag, @NonNull String msg)
	{
		logToCrashlytics(tag, msg, null);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in e") && bfgAssert.isNotNull(msg, "msg param cannot be null in e")) {
			retVal = Log.e(tag, msg);
		}

		return retVal;
	}

	public static int e(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in e with throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in e with throwable")) {
			retVal = Log.e(tag, msg, tr);
		}

		return retVal;
	}

	public static int wtf(@NonNull String tag, @NonNull String msg)
	{
		logToCrashlytics(tag, msg, null);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in wtf") && bfgAssert.isNotNull(msg, "msg param cannot be null in wtf")) {
			retVal = Log.wtf(tag, msg);
		}

		return retVal;
	}

	public static int wtf(@NonNull String tag, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, null, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in wtf with throwable")) {
			retVal = Log.wtf(tag, tr);
		}

		return retVal;
	}

	public static int wtf(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
	{
		logToCrashlytics(tag, msg, tr);

		int retVal = 0;
		if (bfgAssert.isNotNull(tag, "tag param cannot be null in wtf with msg and throwable") && bfgAssert.isNotNull(msg, "msg param cannot be null in wtf with msg and throwable")) {
			retVal = Log.wtf(tag, msg, tr);
		}

		return retVal;
	}

	/**
	 * Builds a single Crashlytics log line from whichever of tag and message are present, then
	 * records the throwable separately.
	 */
	private static void logToCrashlytics(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
		try {
			if (tag != null && msg != null) {
				// For example, tag "Net" with message "timeout" is logged as "Net: timeout". With
				// only one of the two present, that one is logged alone.
				Crashlytics.log(tag + ": " + msg);
			} else if (tag != null) {
				Crashlytics.log(tag);
			} else if (msg != null) {
				Crashlytics.log(msg);
			} else {
				// Both the tag and the message are null, so a fixed text is logged in their place.
				Crashlytics.log("Attempting to long null TAG and message");
			}

			if (tr != null) {
				// Sends the throwable through Crashlytics' non-fatal exception API, separately
				// from the text log line.
				Crashlytics.logException(tr);
			}
		} catch (java.lang.IllegalStateException ex) {
			// An IllegalStateException from Crashlytics is caught and reported to Logcat, so it
			// never propagates to the caller of a log method.
			Log.e("bfgLog", "Crashlytics is not initialized, cannot log message.");
		}
	}
}
