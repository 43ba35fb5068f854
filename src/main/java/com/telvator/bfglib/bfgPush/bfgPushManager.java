package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that the app was opened from a push message. The launch extras carry "opened_from_push"
 * and a "payload" Bundle whose "tracking" JSON names the push ("id"); the open is sent as a
 * clicked marketing tracking event for that id.
 */
public class bfgPushManager
{
	private static final String TAG = bfgPushManager.class.getSimpleName();
	private static final String CHANNEL_SOURCE_PUSH = "push";

	public static void initialize()
	{
		bfgLog.debug(TAG, "STARTUP: initialize called");
	}

	/**
	 * True when the extras are those of a push message the user opened.
	 */
	public static boolean shouldReportPush(@Nullable Bundle extras)
	{
		return extras != null && extras.getBoolean("opened_from_push", false) && extras.getBundle("payload") != null;
	}

	public static void reportPush(@NonNull Activity activity, @Nullable Bundle extras)
	{
		if (!shouldReportPush(extras))
		{
			return;
		}

		String tracking = extras.getBundle("payload").getString("tracking");
		if (tracking == null)
		{
			bfgLog.debug(TAG, "Push not reported for " + activity + ": no tracking data");
			return;
		}

		try
		{
			bfgMktTrackingEventParams params = new bfgMktTrackingEventParams(String.valueOf(new JSONObject(tracking).getInt("id")));
			params.channelSource = CHANNEL_SOURCE_PUSH;
			params.clicked = 1;
			params.shown = 0;
			bfgReporting.sharedInstance().logTracking(params);
		}
		catch (JSONException e)
		{
			bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + tracking, e);
		}
	}
}
