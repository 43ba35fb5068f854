/*
 * Checks the consent flow when the policy fetch fails: the consent server answers 500, and the
 * device goes offline the moment the library says it will show policies. The player ends opted in
 * and the flow completes without any error being queued. Restoring the saved network then
 * broadcasts a connectivity change, the check runs again, and the 500 shows up as a policyError
 * event in the telemetry queue kept in settings. setNetwork swaps the shadow's active network and
 * broadcasts, while policyError reads the stored queue.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.THIRD_PARTY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GdprFetchFailureTest
{
    /** The device loses its connection as the policies are being fetched. */
    public static class GoesOffline extends GdprFirstLaunchTest.Listener
    {
        @Override
        public void willShowPolicies()
        {
            // The super call keeps the "willShow" entry that the test's expected lists rely on.
            super.willShowPolicies();
            // newInstance takes detailed state, type, subtype, availability and state, so this is
            // a Wi-Fi network that is disconnected but marked available.
            setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void aFailedFetchOptsInCompletesAndIsCheckedAgainWhenBackOnline() throws Exception
    {
        // The connected network is kept before anything changes, so handing it back later acts as
        // reconnection.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        GoesOffline listener = new GoesOffline();
        bfgManager.addPolicyListener(listener);
        // A 500 status with an empty policy list makes the consent fetch fail.
        GdprFirstLaunchTest.launch(500, new JSONArray());
        TestApp.runUntil(() -> listener.heard.size() == 2);

        assertEquals(Arrays.asList("willShow", "completed"), listener.heard);
        assertTrue("opted in", bfgManager.didAcceptPolicyControl(THIRD_PARTY));
        assertTrue(bfgSettings.getBoolean("gdpr_finish_dialog", false));
        // While offline, the failure is not queued as an error.
        assertNull("an unreachable server is not reported", policyError());

        setNetwork(online);
        // The wait is on the queued error, because that only appears once the rerun reaches the
        // server.
        TestApp.runUntil(() -> policyError() != null);
        // The rerun adds a second "completed" but no second "willShow".
        assertEquals("the check runs again", Arrays.asList("willShow", "completed", "completed"), listener.heard);
        JSONObject error = policyError();
        // Code 101 is for a server status error; an unparseable 200 body gets 104 instead, as
        // GdprInvalidAnswerTest shows.
        assertEquals(101, error.getInt("code"));
        assertEquals("BFGConsentManagerErrorService", error.getString("message"));
        assertEquals("Server error 500", error.getString("actualError"));
        assertTrue(bfgManager.didAcceptPolicyControl(THIRD_PARTY));
    }

    private static ConnectivityManager connectivity()
    {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void setNetwork(NetworkInfo network)
    {
        // Setting the shadow only changes what getActiveNetworkInfo returns; the broadcast is what
        // lets receivers registered for CONNECTIVITY_ACTION react.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The data of the consent error reported to the publisher's servers, or null when none was. */
    static JSONObject policyError()
    {
        try
        {
            // A missing queue reads as "[]", so with nothing queued the method returns null.
            JSONArray queue = new JSONArray(bfgSettings.getString("mtsEventQueue", "[]"));
            for (int i = 0; i < queue.length(); i++)
            {
                // Each queued entry's body is itself a JSON string, parsed to reach
                // data.eventName; the first policyError event wins.
                JSONObject data = new JSONObject(queue.getJSONObject(i).getString("body")).getJSONObject("data");
                if (data.getString("eventName").equals("policyError"))
                {
                    return data.getJSONObject("eventData");
                }
            }
            return null;
        }
        catch (Exception e)
        {
            // Any parse failure becomes an AssertionError, so a malformed queue fails the test,
            // including from inside a runUntil condition.
            throw new AssertionError(e);
        }
    }
}
