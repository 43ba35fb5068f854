package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlacementsTest
{
    @Test
    public void theLaunchAndTheGamesProgressShowTheirWhiteListedInterstitials() throws Exception
    {
        HttpServer server = startImageServer(new CountDownLatch(0), new CopyOnWriteArrayList<>());
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png";
        ActivityController<AppActivity> app = launch(whiteList("game_launched", "level_started", "level_finished"),
                entry("/placements/game_launched", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + image + "\"}"),
                entry("/placements/level_started", "{\"channelSourceId\":\"cs2\",\"imageSourceURL\":\"" + image + "\"}"),
                entry("/placements/level_finished", "<html>Bad Gateway</html>"));

        // The resume placement of the first start shows over the game, which is paused meanwhile.
        ActivityController<bfgInterstitialActivity> interstitial = nextInterstitial(app);
        assertEquals("game_launched", interstitial.getIntent().getStringExtra("bfgInterstitialPlacementName"));
        assertTrue(bfgManager.isPaused());
        close(app, interstitial);
        assertFalse(bfgManager.isPaused());

        // A placement whose answer is no JSON object shows nothing.
        bfgGameReporting.sharedInstance().logLevelFinished("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        bfgGameReporting.sharedInstance().logLevelStart("1");
        assertEquals("level_started", nextInterstitial(app).getIntent().getStringExtra("bfgInterstitialPlacementName"));
        server.stop(0);
    }

    /** Opens the next interstitial screen the app starts, as Android would. */
    static ActivityController<bfgInterstitialActivity> nextInterstitial(ActivityController<AppActivity> app) throws InterruptedException
    {
        Intent[] found = new Intent[1];
        run(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app.get()).getNextStartedActivity()) != null; )
                found[0] = next.getComponent().getClassName().equals(bfgInterstitialActivity.class.getName()) ? next : null;
            return found[0] != null;
        });
        return Robolectric.buildActivity(bfgInterstitialActivity.class, found[0]).setup();
    }

    /** Taps the close button; the game's activity comes back before the interstitial is destroyed. */
    static void close(ActivityController<AppActivity> app, ActivityController<bfgInterstitialActivity> interstitial) throws InterruptedException
    {
        interstitial.get().findViewById(R.id.bfg_interstitial_close).performClick();
        interstitial.pause();
        app.resume();
        interstitial.stop().destroy();
    }

    /** Starts AppActivity with these settings and the publisher's servers answered from the mock control entries. */
    static ActivityController<AppActivity> launch(Hashtable<String, Object> settings, String... mockControlEntries) throws Exception
    {
        // Any other request is answered 404, so none goes out.
        List<String> entries = new ArrayList<>(Arrays.asList(mockControlEntries));
        entries.add("{\"request\":{\"urlPattern\":\".\"},\"response\":{\"status\":404}}");
        return TestApp.launch(null, settings, entries.toArray(new String[0]));
    }

    /** Settings with a fresh white list of these placements. */
    static Hashtable<String, Object> whiteList(String... placements)
    {
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("whiteList", new Vector<>(Arrays.asList(placements)));
        settings.put("whiteListUpdatedDtm", System.currentTimeMillis());
        return settings;
    }

    static String entry(String urlPattern, String data)
    {
        return "{\"request\":{\"method\":\"GET\",\"urlPattern\":\"" + urlPattern + "\"},\"response\":{\"status\":200,\"data\":\""
                + data.replace("\"", "\\\"") + "\"}}";
    }

    /**
     * Serves a small PNG at every path but those holding "missing" (404), each once the gate is
     * open; the paths asked for are added to requests.
     */
    static HttpServer startImageServer(CountDownLatch gate, List<String> requests) throws Exception
    {
        byte[] png;
        try (InputStream in = PlacementsTest.class.getResourceAsStream("button.png"))
        {
            png = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try
            {
                gate.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            boolean missing = exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : png.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(missing ? new byte[0] : png);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper and lets time pass while background work goes on, for up to ten seconds. */
    static void run(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
