package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered by bfgManagerInternal when an activity resumes behind the lock screen. Once the user
 * unlocks the device, the resume that was put off is run again for the top activity, which now
 * resumes the application.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver
{
	private static final String TAG = bfgUserPresentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			return;
		}

		Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();
		bfgLog.debug(TAG, "ACTIVITY! - User present, resuming " + topActivity);
		if (topActivity != null)
		{
			bfgManager.resume(topActivity);
		}
	}
}
