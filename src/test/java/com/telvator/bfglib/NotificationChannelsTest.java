/*
 * Checks that bfgNotification.buildNotificationChannels creates one Android notification channel
 * per entry in the notification_channels setting, plus a general channel. The settings are written
 * to the bfglib_settings file and loaded by bfgSettings before the build. The assertions show ids
 * looked up in lower case, a name written as R.string.app_name resolved to that string resource,
 * importance read from text, and the default importance used when none is given.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest
{
    @Test
    public void theChannelsFollowTheSettingsPlusGeneral()
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Hashtable<String, String> harbour = new Hashtable<>();
        harbour.put("id", "Harbour");
        // A resource reference rather than text; the assertion expects the channel name to be the
        // app_name string, Tidal Town.
        harbour.put("name", "R.string.app_name");
        // 4 is NotificationManager.IMPORTANCE_HIGH, the value asserted for this channel.
        harbour.put("importance", "4");
        Hashtable<String, String> tides = new Hashtable<>();
        tides.put("id", "tides");
        tides.put("name", "Tides");
        Vector<Hashtable<String, String>> channels = new Vector<>();
        channels.add(harbour);
        channels.add(tides);
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("notification_channels", channels);
        bfgUtils.writeToFile(app, "bfglib_settings", settings);
        // Loads the file just written, so the build sees these channels.
        bfgSettings.initializeWithContext(app);

        bfgNotification.buildNotificationChannels(app);

        // Looked up as harbour although the setting's id is Harbour.
        NotificationChannel created = notificationManager.getNotificationChannel("harbour");
        assertEquals("Tidal Town", created.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
        assertEquals("no importance given", NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("tides").getImportance());
        // general is not in the settings; the build adds it.
        assertEquals("General Notifications", notificationManager.getNotificationChannel("general").getName().toString());
    }
}
