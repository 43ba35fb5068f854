/*
 * Checks that the notification receiver only logs and arms nothing when given a null intent, and
 * that a boot broadcast makes it re-arm a stored local notification at its original due time,
 * whose firing then posts that notification. The steps share the application, its alarm manager
 * shadow and the NativeEngine call log, so their order matters. The null call runs before anything
 * is stored. The stored alarm is cancelled before the broadcast, so any alarm found afterwards was
 * set by the receiver.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgLocalNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest
{
    @Test
    public void afterARebootTheGamesReceiverArmsTheStoredNotificationsAndADueOneShows() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        NotificationReceiver receiver = new NotificationReceiver();

        // A null intent must be caught by the receiver's guard, which logs and returns before
        // scheduling, so no alarm exists yet.
        receiver.onReceive(app, null);
        assertTrue(NativeEngine.calls.contains("WriteLog[NotificationReceiver: onStartCommand: null intent or context received!]"));
        assertNull(alarms.getNextScheduledAlarm());

        // The game stored a notification that fell due while the system had dropped its alarm.
        bfgLocalNotificationManager.initializeWithContext(app);
        // One second in the past, so the re-armed alarm is already due; the trigger time is later
        // compared to this exact millisecond value, which shows the stored time is kept rather
        // than recomputed.
        long due = System.currentTimeMillis() - 1000;
        bfgLocalNotificationManager.sharedInstance().scheduleNotification("Harbour", "Your boats are back", 0, new Intent(app, AppActivity.class), due, true);
        // Cancelling the alarm just set mimics the system dropping alarms on reboot; without it
        // the next check could find the original alarm instead of one the receiver armed.
        alarmManager.cancel(alarms.getNextScheduledAlarm().operation);

        // The system's broadcast after a reboot, to the receivers that the manifest names for it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper, so the looper must be idled before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeEngine.calls.contains("WriteLog[NotificationReceiver: onStartCommand]"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());
        // Sending the alarm's pending intent delivers it, and idling again lets that delivery post
        // the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title read back is the first argument given to scheduleNotification.
        assertEquals("Harbour", shadowOf(notificationManager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
