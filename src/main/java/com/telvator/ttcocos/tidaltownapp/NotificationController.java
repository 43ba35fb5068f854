package com.telvator.ttcocos.tidaltownapp;

import android.content.Context;

import com.telvator.bfglib.bfgLocalNotificationManager;

/**
 * The game's local notifications are scheduled through the library's bfgLocalNotificationManager,
 * which keeps them in its settings and posts each one from its alarm.
 */
class NotificationController
{
    /**
     * Sets the alarms of the game's stored notifications again; one whose time has passed fires at
     * once and is shown.
     */
    static void ShowNotifs(Context context)
    {
        bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext());
        bfgLocalNotificationManager.sharedInstance().setAllNotificationAlarms();
    }
}
