/*
 * Checks how the intent that resumes the app sets the session start type. A push notification, a
 * local notification and a deep link each have their own type. The push id comes from the push
 * payload, and a deep link is saved as the referrer. Returning with the same intent a second time
 * counts as a plain resume.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTypeTest
{
    /**
     * Kept in a field so comeBackWith can stop and restart the same activity.
     */
    private ActivityController<AppActivity> mApp;

    /** Leaves the app, then comes back to it with this intent, as the system hands it over. */
    private String comeBackWith(Intent intent)
    {
        // Stopping before the intent is set mimics the system handing a new intent to an activity
        // that is coming back.
        mApp.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        mApp.get().setIntent(intent);
        mApp.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType;
    }

    @Test
    public void theStartTypeComesFromTheIntentAndAHandledIntentCountsOnceOnly() throws Exception
    {
        // A stub with an empty URL pattern answers 404.
        mApp = TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        // A session_id shows that the first session has started.
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null);
        assertEquals("launch", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);

        Bundle payload = new Bundle();
        payload.putString("tracking", "{\"id\":42}");
        Intent push = new Intent().putExtra("opened_from_push", true).putExtra("payload", payload);
        assertEquals("push_notification", comeBackWith(push));
        // The push id is the "id" read from the tracking JSON in the payload bundle.
        assertEquals("42", ((bfgManagerInternal) bfgManager.sharedInstance()).getPushId());
        // The same intent has already been handled, so coming back with it again gives "resume".
        assertEquals("resume", comeBackWith(push));

        assertEquals("local_notification", comeBackWith(new Intent().putExtra("openedFromLocal", true)));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tidaltown://harbour?from=mail"));
        assertEquals("deep_link", comeBackWith(link));
        // The deep link's URI is saved as the referrer.
        assertEquals("tidaltown://harbour?from=mail", bfgSettings.get("referrerUrl"));
        assertEquals("resume", comeBackWith(link));
    }
}
