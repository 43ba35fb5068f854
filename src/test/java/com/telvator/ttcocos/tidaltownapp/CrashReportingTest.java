/*
 * Starts the app with a single HTTP stub answering 404, waits until Crashlytics holds both the
 * BFGUDID and bfgSdkVersion keys, then checks that the crash keys copy the library's session id
 * and BFGUDID settings, carry the expected SDK version string, and that the crash user identifier
 * equals RaveReporter.raveId().
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.Crashlytics;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest
{
    @Test
    public void aCrashReportCarriesTheSessionTheLibraryVersionTheDeviceAndTheRaveUser() throws Exception
    {
        TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        // Both keys are required, not just a non-null instance, so the key map is not read before
        // the library has filled it in.
        TestApp.runUntil(() -> Crashlytics.getInstance() != null && Crashlytics.getInstance().getKeys().containsKey("BFGUDID")
                && Crashlytics.getInstance().getKeys().containsKey("bfgSdkVersion"));

        Map<String, String> keys = Crashlytics.getInstance().getKeys();
        assertEquals(bfgSettings.get("session_id"), keys.get("session_id"));
        assertEquals("06090303", keys.get("bfgSdkVersion"));
        assertEquals(bfgSettings.get("BFGUDID"), keys.get("BFGUDID"));
        assertEquals(RaveReporter.raveId(), Crashlytics.getInstance().getUserIdentifier());
    }
}
