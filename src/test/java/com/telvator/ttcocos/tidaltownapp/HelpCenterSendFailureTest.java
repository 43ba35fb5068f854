package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In its own class: the help desk is set up once per JVM, here without its address. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterSendFailureTest
{
    /** Telemetry answered with a server error, so a reported event stays in the saved queue. */
    private static final String TELEMETRY_DOWN = "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/genericError/v1/\"},\"response\":{\"status\":500}}";

    @Test
    public void aFailedCreateIsRetriedOnceThenShownAndReported() throws Exception
    {
        // The help desk set up without its address, so every create fails.
        bfgHelpCenterActivity activity = HelpCenterContactFormTest.openSupport(false, TestApp.STARTUP_SETTINGS, TELEMETRY_DOWN).get();
        HelpCenterContactFormTest.fill(activity, "Ann", "ann@mail.example", 30, "Lost coins", "My coins are gone");
        shadowOf(activity).clickMenuItem(3);
        TestApp.runUntil(() -> bfgSettings.getString("mtsEventQueue", "").contains("zendeskError"));

        // Only the first failure is reported, and only when a retry follows it.
        assertEquals(activity.getString(R.string.generic_error_dialogue), HelpCenterContactFormTest.dialogMessage());
        String queue = bfgSettings.getString("mtsEventQueue", "");
        assertEquals(1, queue.split("zendeskErrorResponse", -1).length - 1);
        assertTrue(queue.contains("\\\"errorCode\\\":0"));
        assertTrue(ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests().isEmpty());
    }
}
