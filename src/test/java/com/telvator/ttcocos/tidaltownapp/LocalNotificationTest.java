/*
 * Follows local notifications from scheduling to opening. scheduleNotification sets an alarm per
 * notification, and cancelNotification removes it. Sending an alarm's pending intent posts the
 * notification on the "general" channel and empties the saved local_notification_set list. Tapping
 * a posted notification starts the game activity with the intent given when it was scheduled. A
 * game started that way records its session as started from a local notification.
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
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    @Test
    public void aScheduledNotificationIsPostedByItsAlarmAndOpensALocalNotificationSession() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<AppActivity> game = TestApp.launch(TestApp.STARTUP_SETTINGS);
        // Scheduling waits until startup has saved its settings and created the general channel
        // that the posted notification must use.
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null && notificationManager.getNotificationChannel("general") != null);

        long now = System.currentTimeMillis();
        bfgLocalNotificationManager notifications = bfgLocalNotificationManager.sharedInstance();
        // The returned long id is also the id the notification is posted under.
        long harbour = notifications.scheduleNotification("Harbour", "Your boats are back", 0, new Intent(app, AppActivity.class), now + 60000, true);
        long market = notifications.scheduleNotification("Market", "Prices changed", 0, new Intent(app, AppActivity.class), now + 90000, true);
        notifications.cancelNotification(market);
        // Cancelling market removed its alarm, leaving only harbour's, due 60000 ms from now.
        assertEquals(1, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        // Sending the alarm's pending intent does what the alarm does when it fires, and idling
        // lets the notification be posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // NotificationManager ids are ints, so the long id is cast.
        Notification posted = shadowOf(notificationManager).getNotification((int) harbour);
        assertEquals("general", posted.getChannelId());
        assertEquals("Your boats are back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(notificationManager).getNotification((int) market));
        // Once posted, the notification no longer waits in the saved set.
        assertTrue(((List<?>) bfgSettings.get("local_notification_set")).isEmpty());

        // The tap is recorded as a started activity. The running game is paused and stopped, and a
        // new activity is built from that intent, so its startup sees a notification as the
        // source.
        posted.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(AppActivity.class, opened).setup();
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        TestApp.runUntil(() -> "local_notification".equals(manager.sessionStartType));
        assertEquals("local_notification", manager.sessionStartType);
    }

    @Test
    public void twoNotificationsOpenWithTheirOwnExtrasAndALongIdIsPosted() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null && notificationManager.getNotificationChannel("general") != null);

        long now = System.currentTimeMillis();
        bfgLocalNotificationManager notifications = bfgLocalNotificationManager.sharedInstance();
        // This overload takes an explicit id, 5000000001, beyond int range. The cast below keeps
        // the low 32 bits, 5000000001 - 4294967296 = 705032705, which must be the id the
        // notification is posted under.
        long harbour = notifications.scheduleNotification("Harbour", "Your boats are back", 0, 5000000001L, new Intent(app, AppActivity.class).putExtra("place", "harbour"), now + 60000, true);
        long market = notifications.scheduleNotification("Market", "Prices changed", 0, new Intent(app, AppActivity.class).putExtra("place", "market"), now + 90000, true);
        // Each call removes and returns the next scheduled alarm, so the two sends fire both
        // notifications.
        alarms.getNextScheduledAlarm().operation.send();
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((List<?>) bfgSettings.get("local_notification_set")).isEmpty());

        // Each notification opens with its own extras, so the two pending intents stay distinct
        // rather than one replacing the other.
        shadowOf(notificationManager).getNotification((int) harbour).contentIntent.send();
        assertEquals("harbour", shadowOf(app).getNextStartedActivity().getStringExtra("place"));
        shadowOf(notificationManager).getNotification((int) market).contentIntent.send();
        assertEquals("market", shadowOf(app).getNextStartedActivity().getStringExtra("place"));
    }
}
