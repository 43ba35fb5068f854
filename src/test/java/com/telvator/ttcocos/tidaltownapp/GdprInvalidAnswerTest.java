/*
 * Launches with the consent service answering 200 but with an HTML body instead of a JSON array.
 * The test checks that the flow still completes, the player is opted in, and the bad body is
 * queued as a policyError with code 104.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GdprFetchFailureTest.policyError;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.THIRD_PARTY;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GdprInvalidAnswerTest
{
    @Test
    public void anAnswerThatIsNoJsonArrayIsReportedAsInvalidJson() throws Exception
    {
        GdprFirstLaunchTest.Listener listener = new GdprFirstLaunchTest.Listener();
        bfgManager.addPolicyListener(listener);
        // Telemetry is answered 503, so the error event stays in the settings queue where
        // policyError reads it.
        TestApp.launch(TestApp.STARTUP_SETTINGS, answer("GET", "/consent-service/mobile/v2/", 200, "<html>Service Unavailable</html>"),
                answer("POST", "/telemetry/", 503, ""), answer(null, "", 404, ""));
        TestApp.runUntil(() -> policyError() != null);

        assertEquals(Arrays.asList("willShow", "completed"), listener.heard);
        JSONObject error = policyError();
        // A 200 status with an unparseable body gets 104, not the 101 used for failed statuses.
        assertEquals(104, error.getInt("code"));
        assertEquals("BFGConsentManagerErrorInvalidJSON", error.getString("message"));
        assertEquals("Server error 200 - response is not a valid JSON array", error.getString("actualError"));
        assertTrue("opted in", bfgManager.didAcceptPolicyControl(THIRD_PARTY));
    }
}
