/*
 * Checks that settings held by the library reach its settings file when the activity stops, and
 * keep their Java types. The test launches the app through TestApp, waits for a session to begin,
 * and sets values of several types. It then pauses and stops the activity and polls the file until
 * a session end time shows up. Finally it compares each value with what the file holds.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class SettingsPersistTest
{
    /** The settings as the library reads them from disk when it starts again. */
    private static Hashtable<?, ?> onDisk()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The cast assumes the stored object is a Hashtable, the type TestApp.launch writes there
        // before start.
        return (Hashtable<?, ?>) bfgUtils.readFromDisk(context, "bfglib_settings", new Hashtable<>());
    }

    @Test
    public void valuesSetBeforeAStopAreReadBackWithTheirTypes() throws Exception
    {
        ActivityController<AppActivity> app = TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        // A session id shows the library has finished starting, so the values set below go into
        // its live settings.
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null);
        Hashtable<String, Object> harbour = new Hashtable<>();
        harbour.put("boats", 3);
        // 9876543210 is above the int maximum of 2147483647, so this fails if the value is
        // narrowed on the way to disk.
        bfgSettings.set("best_time", 9876543210L);
        bfgSettings.set("harbour", harbour);
        bfgSettings.set("music", false);
        // 42 fits an int, so this catches a Long coming back as an Integer; assertEquals compares
        // with equals, and Integer 42 is not equal to 42L.
        bfgSettings.set("UID", 42L);

        app.pause().stop();
        // The file is polled because it is rewritten by the stop itself; session_endtime is the
        // key that shows the stop's write has landed.
        TestApp.runUntil(() -> onDisk().containsKey("session_endtime"));

        Hashtable<?, ?> restarted = onDisk();
        assertEquals(9876543210L, restarted.get("best_time"));
        assertEquals(42L, restarted.get("UID"));
        assertEquals(harbour, restarted.get("harbour"));
        assertEquals(false, restarted.get("music"));
        assertEquals(bfgSettings.get("session_id"), restarted.get("session_id"));
        assertEquals(Long.class, restarted.get("session_endtime").getClass());
        // The path written by TestApp.launch must survive the library's own rewrite, or the next
        // launch would lose its mock answers.
        assertEquals(bfgSettings.getString("mock_volley_path", null), restarted.get("mock_volley_path"));
    }
}
