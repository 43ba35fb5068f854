/*
 * Drives Kontagent event tracking end to end under Robolectric. The app is launched with bfglib
 * settings naming a mock control file, which answers the startup settings request with a Kontagent
 * tracking entry and anything else with 404. A local HttpServer stands in for the event server.
 * Each logCustomEvent starts a bfgKTCustomEventManager service, which the test runs by hand, and
 * the queue is counted in the bfgKontagent table. The tests expect events to wait while offline
 * and go newest first once online. Events leave the queue on 200 or 400 but stay on 500, and an
 * event whose URL cannot be formed is dropped without holding up later ones.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.ttcocos.tidaltownapp.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KontagentQueueTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the server's handler thread adds while the test thread reads.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();

    /** Starts the game as the device does, with the publisher's servers answered from a mock control file. */
    private void launch(String... mockControlEntries) throws Exception
    {
        File mockControlFile = new File(mContext.getCacheDir(), "mock_volley.json");
        try (FileWriter writer = new FileWriter(mockControlFile))
        {
            // The entries are joined into one JSON array, the form the control file takes.
            writer.write("[" + String.join(",", mockControlEntries) + "]");
        }
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("mock_volley_path", mockControlFile.getPath());
        // Written before the activity is built, so the startup that setup triggers reads
        // mock_volley_path.
        bfgUtils.writeToFile(mContext, "bfglib_settings", settings);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Polls up to 200 times with 50 ms pauses, about ten seconds, idling the main looper each
        // time, and stops early once the kontagent setting is present.
        for (int i = 0; i < 200 && bfgSettings.get("kontagent") == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs each started queue service as the system does: created, handed its intent, destroyed. */
    /** Starts the game with startup settings that turn Kontagent tracking on; other requests get a 404. */
    private void launchTrackingKontagent() throws Exception
    {
        // api_key1 ktkey is the key that appears in the request paths asserted later.
        String answer = "{\"bundleId\":\"com.telvator.tidaltowngooglef2p\",\"appStore\":\"google\",\"tracking\":[{\"vendor\":\"kontagent\","
                + "\"setting\":{\"start_datetime\":\"2020-01-01T00:00:00+0000\",\"end_datetime\":\"2099-01-01T00:00:00+0000\",\"api_key1\":\"ktkey\"}}]}";
        // The first entry matches GET on the startup settings path; the second, with an empty
        // pattern, answers the rest with 404.
        launch("{\"request\":{\"method\":\"GET\",\"urlPattern\":\"/startup/settings/v1/\"},\"response\":{\"status\":200,\"data\":" + JSONObject.quote(answer) + "}}",
                "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
    }

    private void runStartedServices()
    {
        // Drains every recorded service start, so starts from earlier logging are not run twice;
        // starts of other services are skipped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            if (!bfgKTCustomEventManager.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            ServiceController<bfgKTCustomEventManager> service = Robolectric.buildService(bfgKTCustomEventManager.class, intent).create();
            // Called directly on the test thread, so any sending is finished before this returns.
            service.get().onHandleIntent(intent);
            service.destroy();
        }
    }

    private long queued()
    {
        // Counts rows in the queue table, each a queued event.
        return DatabaseUtils.queryNumEntries(bfgKontagentDatabaseHelper.getInstance(mContext).getReadableDatabase(), "bfgKontagent");
    }

    private void setConnected(ConnectivityManager connectivity, NetworkInfo network)
    {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast lets listeners notice the change, and idling the main looper delivers it.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the clock is in the next second, so that each event is queued in a second of its own. */
    private static void nextSecond() throws InterruptedException
    {
        // Integer division by 1000 gives the current whole second; the loop sleeps until it
        // changes.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second)
            Thread.sleep(10);
    }

    @Test
    public void eventsWaitOffLineThenGoNewestFirstAndLeaveTheQueueOn200Or400() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("n");
            mReceived.add(exchange.getRequestURI().getPath() + " " + name);
            // third gets 400, second gets 500, anything else 200.
            exchange.sendResponseHeaders(name.equals("third") ? 400 : name.equals("second") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        launchTrackingKontagent();
        bfgSettings.set("kontagent_serverdomain", "http://127.0.0.1:" + server.getAddress().getPort());

        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored when going back online.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device offline.
        setConnected(connectivity, null);
        bfgGameReporting game = bfgGameReporting.sharedInstance();
        for (String name : new String[] {"first", "second", "third"})
        {
            game.logCustomEvent(name, 1, 2, null, null, null, new Hashtable<>());
            nextSecond();
        }
        runStartedServices();
        assertEquals(3, queued());
        // Nothing was sent while offline; all three events stayed queued.
        assertEquals(List.of(), mReceived);

        setConnected(connectivity, network);
        // Back online, logging fourth starts a service run that works through the whole queue.
        game.logCustomEvent("fourth", 1, 2, null, null, null, new Hashtable<>());
        runStartedServices();
        // Trace: fourth gets 200 and third gets 400, so both leave the queue; second gets 500, the
        // run stops, and first is never tried.
        assertEquals(List.of("/api/v1/ktkey/evt/ fourth", "/api/v1/ktkey/evt/ third", "/api/v1/ktkey/evt/ second"), mReceived);
        // The server error keeps the second at the head of the queue, with the first behind it.
        assertEquals(2, queued());
        server.stop(0);
    }

    @Test
    public void anEventWithoutAValidUrlIsDroppedAndTheQueueGoesOn() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records only the n query parameter, the event name.
            mReceived.add(Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("n"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        launchTrackingKontagent();
        String serverDomain = "http://127.0.0.1:" + server.getAddress().getPort();
        bfgGameReporting game = bfgGameReporting.sharedInstance();

        bfgSettings.set("kontagent_serverdomain", serverDomain);
        game.logCustomEvent("first", 1, 2, null, null, null, new Hashtable<>());
        nextSecond();
        // A server setting without its scheme: this event can never be sent.
        bfgSettings.set("kontagent_serverdomain", "127.0.0.1:" + server.getAddress().getPort());
        game.logCustomEvent("unsendable", 1, 2, null, null, null, new Hashtable<>());
        // Restored before the services run, yet unsendable is still never received, so its address
        // was fixed when it was logged.
        bfgSettings.set("kontagent_serverdomain", serverDomain);
        runStartedServices();
        nextSecond();
        // Logged after the failure, so reaching the server shows the bad event did not block the
        // queue.
        game.logCustomEvent("second", 1, 2, null, null, null, new Hashtable<>());
        runStartedServices();

        // Only first and second arrived; unsendable was dropped rather than kept.
        assertEquals(List.of("first", "second"), mReceived);
        server.stop(0);
    }
}
