package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarms set by bfgLocalNotificationManager: a fired alarm posts its local
 * notification. After a reboot the game's own receiver sets the stored alarms again.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The process may have been started just for this broadcast, so the manager (and the
		// settings it reads) may not be initialized yet.
		bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext());
		bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
	}
}
