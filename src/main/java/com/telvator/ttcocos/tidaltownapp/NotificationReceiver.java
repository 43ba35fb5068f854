/*
 * Broadcast receiver that logs and asks NotificationController to show notifications whenever both
 * intent and context are non-null; otherwise it only logs. The intent's action and extras are
 * never read.
 */
package com.telvator.ttcocos.tidaltownapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && context != null)
        {
            NativeEngine.WriteLog("NotificationReceiver: onStartCommand");
            NotificationController.ShowNotifs(context);
        }
        else
        {
            NativeEngine.WriteLog("NotificationReceiver: onStartCommand: null intent or context received!");
        }
    }
}
