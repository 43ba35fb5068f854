/*
 * Subscribes a printer to the library's start-up notifications, launches the activity with the
 * test startup settings, and waits until both the review URL and the advertising id are in the
 * settings. It then prints the library, Rave, session, settings and store state, followed by every
 * engine call recorded.
 */
package com.telvator.ttcocos.tidaltownapp;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import co.ravesocial.sdk.RaveSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): launches the game under Robolectric
 * and prints what the start did. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    /**
     * Looked up by name through addObserver, so each subscribed notification prints as it is
     * posted, among the launch output.
     */
    public void posted(NSNotification notification)
    {
        System.out.println("posted: " + notification.getName());
    }

    @Test
    public void start() throws Exception
    {
        // Both billing outcomes are subscribed, so the output shows which one the start reached.
        for (String name : new String[] {"bfg_app_resume", "bfg_new_play_session", "bfg_session_start",
                "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE",
                "bfg_session_after_startup", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED"})
        {
            NSNotificationCenter.defaultCenter().addObserver(this, "posted", name, null);
        }
        System.out.println("launching AppActivity; startup settings come from the mock control file");
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        // Waiting for both keys lets the prints below show the settings answer and the advertising
        // id rather than nulls.
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null && bfgSettings.get("GoogleAdvertisingID") != null);

        System.out.println("library initialized: " + bfgManager.isInitialized());
        System.out.println("settings loaded: app_store=" + bfgSettings.get("app_store") + ", app_version=" + bfgSettings.get("app_version"));
        System.out.println("Rave started: " + RaveSocial.isInitialized() + ", current user " + RaveReporter.raveId());
        System.out.println("session: " + bfgSettings.get("session_id") + " started at " + bfgSettings.get("session_starttime"));
        System.out.println("startup settings answered: review_url=" + bfgSettings.get("review_url") + ", ratings_prompt=" + bfgSettings.get("ratings_prompt"));
        System.out.println("store backend: " + bfgPurchase.sharedInstance().getAppstoreName());
        // Iterates while holding the list's monitor, so writers that synchronize on it wait until
        // the printing is done.
        synchronized (NativeEngine.calls)
        {
            for (String call : NativeEngine.calls)
            {
                System.out.println("engine: " + call);
            }
        }
    }
}
