package com.telvator.ttcocos.tidaltownapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

/**
 * Launches the game's AppActivity under Robolectric as the device does, with the publisher's
 * servers answered from a mock control file that the library's MockVolley reads.
 */
final class TestApp
{
    /** A startup-settings answer for this app on Google Play. */
    static final String STARTUP_SETTINGS = "{\"request\":{\"method\":\"GET\",\"urlPattern\":\"/startup/settings/v1/\"},"
            + "\"response\":{\"status\":200,\"data\":\"{\\\"bundleId\\\":\\\"com.telvator.tidaltowngooglef2p\\\","
            + "\\\"appStore\\\":\\\"google\\\",\\\"ratingsPrompt\\\":1,\\\"reviewUrl\\\":\\\"https://review.example/tidaltown\\\"}\"}}";

    static ActivityController<AppActivity> launch(String... mockControlEntries) throws IOException
    {
        return launch(null, new Hashtable<String, Object>(), mockControlEntries);
    }

    /** Launches with this launch intent (null: the launcher's) and these settings saved beforehand. */
    static ActivityController<AppActivity> launch(Intent intent, Hashtable<String, Object> settings, String... mockControlEntries) throws IOException
    {
        Context context = RuntimeEnvironment.getApplication();
        File mockControlFile = new File(context.getCacheDir(), "mock_volley.json");
        try (FileWriter writer = new FileWriter(mockControlFile))
        {
            writer.write("[" + String.join(",", mockControlEntries) + "]");
        }
        settings.put("mock_volley_path", mockControlFile.getPath());
        bfgUtils.writeToFile(context, "bfglib_settings", settings);
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** Runs the main looper while background work goes on, until done or ten seconds have passed. */
    static void runUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
