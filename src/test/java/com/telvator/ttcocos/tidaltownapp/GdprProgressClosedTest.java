/*
 * Uses a local HTTP server as the consent server and holds its answer until a latch opens. That
 * lets the test open the dialog host while it still shows progress, back out of it, and only then
 * release the policies. It checks the fetch is still recorded as successful. After the progress
 * timeout has passed, the policies are still due, nothing was chosen for the player, and listeners
 * heard only "willShow".
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.THIRD_PARTY;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.answer;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GdprProgressClosedTest
{
    @Test
    public void thePoliciesClosedWhileLoadingStayDueAfterTheProgressTimeout() throws Exception
    {
        // The consent server answers once the player has closed the progress screen.
        byte[] policies = new JSONArray().put(policy("offers", "PERSONALISEDOFFERS", true, 0, "Send me offers")).toString().getBytes();
        CountDownLatch closed = new CountDownLatch(1);
        // Port 0 takes any free port, and backlog 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try
            {
                // Blocks the server's handler thread until the test has closed the host; if
                // interrupted, the flag is restored and the answer is still sent.
                closed.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            // The content length is the byte count of the policy JSON.
            exchange.sendResponseHeaders(200, policies.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(policies);
            }
        });
        server.start();
        GdprFirstLaunchTest.Listener listener = new GdprFirstLaunchTest.Listener();
        bfgManager.addPolicyListener(listener);
        Hashtable<String, Object> settings = new Hashtable<>();
        // Points the consent requests at the local server, using the port it was actually given.
        settings.put("gdpr_serverdomain", "http://127.0.0.1:" + server.getAddress().getPort());
        // launch is called directly here, so classes are preloaded as GdprFirstLaunchTest.launch
        // does.
        GdprFirstLaunchTest.preloadClasses();
        TestApp.launch(null, settings, TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"/consent-service/\"}}",
                answer("POST", "/consent-reporting/", 503, ""), answer("POST", "/telemetry/", 503, ""), answer(null, "", 404, ""));

        // The progress screen comes up and the player backs out of it before the policies come.
        Intent started = null;
        // Polls at most 200 times and sleeps 50 ms only when no intent is queued, so the wait is
        // about 10 s; other intents are skipped without sleeping.
        for (int i = 0; i < 200 && started == null; i++)
        {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && bfgGdprDialogHost.class.getName().equals(next.getComponent().getClassName()))
                started = next;
            else if (next == null)
                Thread.sleep(50);
        }
        assertNotNull("the consent check starts the dialog host", started);
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, started).create().start().resume();
        // Backing out while still waiting for the policies closes the progress screen.
        host.get().onBackPressed();
        host.pause().stop().destroy();
        // Released only after the host is destroyed, so the policies arrive after the player has
        // left.
        closed.countDown();
        TestApp.runUntil(() -> bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false));
        assertTrue(bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false));

        // Past the progress screen's ten seconds, the policies are still due and nothing was chosen for the player.
        TestApp.runUntil(() -> false);
        assertTrue(bfgGdprManager.getInstance().isConsentRequired());
        assertFalse(bfgManager.didAcceptPolicyControl(THIRD_PARTY));
        assertEquals(Arrays.asList("willShow"), listener.heard);
        server.stop(0);
    }
}
