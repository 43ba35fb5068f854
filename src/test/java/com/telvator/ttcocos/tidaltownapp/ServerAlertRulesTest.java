/*
 * Launches with five server messages to show which one is chosen. A message whose window has ended
 * and one whose window has not yet begun are skipped. The French variant of message 3 is passed
 * over for the English one. Each startup-settings update then shows the next eligible message, and
 * a message that has been dismissed or answered is not shown again. An internal link opens in
 * bfgWebBrowser and is passed in the startURL extra.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerAlertRulesTest
{
    @Test
    public void theWindowAndLanguagePickTheMessageAndEachShowsOnce() throws Exception
    {
        // Any start time already past; it serves as the start of every open window.
        String now = "2020-01-01T00:00:00+0000";
        TestApp.launch(ServerAlertTest.startupWith(
                ServerAlertTest.message(1, "en", "2019-01-01T00:00:00+0000", "2019-12-31T00:00:00+0000"),
                ServerAlertTest.message(2, "en", "2098-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000"),
                ServerAlertTest.message(3, "fr", now, "2099-01-01T00:00:00+0000"),
                ServerAlertTest.message(3, "en", now, "2099-01-01T00:00:00+0000").put("otherButtonTitle", "Read more")
                        .put("otherButtonLink", "https://news.example/en").put("otherButtonLinkType", "internal"),
                ServerAlertTest.message(4, "en", now, "2099-01-01T00:00:00+0000")));
        TestApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Messages 1 and 2 fall outside their windows, so the first one shown is 3 in English.
        assertEquals("Festival 3 en", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An "internal" link type opens the in-app browser activity instead of an outside viewer.
        assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://news.example/en", browser.getStringExtra("startURL"));

        // Reposts the settings-updated notification, which brings up the next eligible message, 4.
        ServerAlertTest.startupSettingsUpdated();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Festival 4 en", shadowOf(next).getTitle().toString());
        // Cancelling the alert also resumes the game, which the next assertion checks.
        next.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.isShowing() || bfgManager.isPaused());

        ServerAlertTest.startupSettingsUpdated();
        // Message 4 has been dismissed and 3 answered, so no new alert is made.
        assertSame("a dismissed message is not shown again", next, ShadowAlertDialog.getLatestAlertDialog());
    }
}
