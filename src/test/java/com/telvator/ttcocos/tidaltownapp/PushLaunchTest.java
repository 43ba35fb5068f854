/*
 * Checks a launch from a push. An intent marked opened_from_push must post BFG_OPENED_VIA_PUSH
 * with its payload bundle, set the session start type to push_notification, and queue a marketing
 * tracking event holding the payload's id. Resuming later with that same intent must count only as
 * a plain resume. The test observes notifications by name through posted. The reporting server
 * answers 500, so the event stays in the mtsEventQueue setting.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushLaunchTest
{
    /**
     * Volatile because it is set by the thread that posts and polled by the test thread while it
     * waits.
     */
    private volatile Object mPushPayload;
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
        // Only the push notification's object is kept; it is the payload bundle from the launch
        // intent.
        if (notification.getName().equals("BFG_OPENED_VIA_PUSH"))
            mPushPayload = notification.getObject();
    }

    /** Starts the app with this launch intent, the publisher's servers answered from the mock file. */
    static ActivityController<AppActivity> launch(Intent intent, String... mockControlEntries) throws Exception
    {
        // Empty settings, so only the mock entries shape the servers' answers.
        return TestApp.launch(intent, new Hashtable<String, Object>(), mockControlEntries);
    }

    @Test
    public void anAppOpenedFromAPushReportsItAndStartsAPushSession() throws Exception
    {
        Bundle payload = new Bundle();
        // The id 77 is looked for later in the queued event.
        payload.putString("tracking", "{\"id\":77}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra("opened_from_push", true).putExtra("payload", payload);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFG_OPENED_VIA_PUSH", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "bfg_session_start", null);

        // The reporting server fails the event, so it stays queued where the test can read it.
        ActivityController<AppActivity> app = launch(intent, TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"/mktTracking/\"},\"response\":{\"status\":500}}");
        // Both the posted payload and the queued event must exist before the checks.
        TestApp.runUntil(() -> mPushPayload != null && bfgSettings.getString("mtsEventQueue", "").contains("mktTracking"));

        assertEquals("push_notification", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
        assertEquals("{\"id\":77}", ((Bundle) mPushPayload).getString("tracking"));
        String queue = bfgSettings.getString("mtsEventQueue", "");
        assertTrue(queue, queue.contains("77"));

        // Back from the background with the same launch intent: a plain resume, the push not counted again.
        app.pause().stop();
        TestApp.runUntil(() -> true);
        app.restart().start().resume();
        // Three notifications are expected: the push once, then a session start for the launch and
        // another for the resume.
        TestApp.runUntil(() -> mPosted.size() == 3);
        assertEquals(List.of("BFG_OPENED_VIA_PUSH", "bfg_session_start", "bfg_session_start"), mPosted);
        assertEquals("resume", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
        // Splitting on the path counts its occurrences: for example "a/mktTracking/b" splits into
        // two pieces, giving 1, so the push was queued only once.
        assertEquals(1, bfgSettings.getString("mtsEventQueue", "").split("/mktTracking/").length - 1);
    }
}
