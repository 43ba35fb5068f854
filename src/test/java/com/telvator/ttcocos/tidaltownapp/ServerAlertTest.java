/*
 * Builds startup-settings stubs that carry server messages, and checks one message. The message
 * shows on launch and pauses the game. Its button opens an external link as a started activity and
 * resumes the game. Once answered, it does not reappear on a later settings update. startupWith,
 * message and startupSettingsUpdated are also used by ServerAlertRulesTest.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerAlertTest
{
    /** A startup-settings answer that carries these server messages. */
    static String startupWith(JSONObject... messages) throws Exception
    {
        // The notification array sits in the settings data, which the stub returns as a string and
        // not as a nested object.
        JSONObject data = new JSONObject().put("bundleId", "com.telvator.tidaltowngooglef2p").put("appStore", "google")
                .put("notification", new JSONArray(messages));
        // A stub that answers a GET matching /startup/settings/v1/ with status 200 and this data.
        return new JSONObject().put("request", new JSONObject().put("method", "GET").put("urlPattern", "/startup/settings/v1/"))
                .put("response", new JSONObject().put("status", 200).put("data", data.toString())).toString();
    }

    static JSONObject message(int id, String language, String start, String end) throws Exception
    {
        // The title holds both the id and the language, so a test can tell which variant was
        // shown. lastModifiedDateTime reuses the start time.
        return new JSONObject().put("messageId", id).put("title", "Festival " + id + " " + language).put("message", "Boats sail at noon")
                .put("cancelButtonTitle", "Later").put("startDateTime", start).put("endDateTime", end)
                .put("lastModifiedDateTime", start).put("language", language);
    }

    static void startupSettingsUpdated()
    {
        // Posts the same notification the library sends after new settings, then idles so that any
        // alert it triggers is built.
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aServerMessageShowsOnceAndItsButtonOpensItsLink() throws Exception
    {
        // showOnce is set, and the "external" link type opens the link as the data of a started
        // activity.
        TestApp.launch(startupWith(message(7, "en", "2020-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000").put("showOnce", 1)
                .put("otherButtonTitle", "Read more").put("otherButtonLink", "https://news.example/festival").put("otherButtonLinkType", "external")));
        TestApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Boats sail at noon", shadowOf(alert).getMessage());
        // A showing server alert pauses the game.
        assertTrue(alert.isShowing() && bfgManager.isPaused());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://news.example/festival", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse("the game is told to resume", alert.isShowing() || bfgManager.isPaused());

        startupSettingsUpdated();
        // The message is already shown, so the update builds no new alert.
        assertSame("shown once", alert, ShadowAlertDialog.getLatestAlertDialog());
    }
}
