/*
 * Checks that a ratings switch set to off in the startup settings keeps the prompt away until
 * enableRatingsPrompt turns it back on, and that several significant events after that show only
 * one dialog.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingConditionsTest
{
    @Test
    public void theServerSwitchesPromptsOffAndOnlyOnePromptShowsAtATime() throws Exception
    {
        // The key is matched with backslash-escaped quotes, the same form the settings data takes
        // when it is written as a JSON string inside the stub.
        AppActivity screen = TestApp.launch(TestApp.STARTUP_SETTINGS.replace("\\\"ratingsPrompt\\\":1", "\\\"ratingsPrompt\\\":0")).get();
        // Integer.valueOf(0).equals is false for null and for a non-Integer value, so the wait
        // ends only when the setting has arrived as the integer 0.
        TestApp.runUntil(() -> Integer.valueOf(0).equals(bfgSettings.get("ratings_prompt")));
        bfgRating rating = bfgRating.sharedInstance();

        rating.userDidSignificantEvent(screen);
        // Idling runs every task posted to the main looper, so a prompt posted for later would
        // already be showing before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        rating.enableRatingsPrompt();
        rating.userDidSignificantEvent(screen);
        rating.userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        rating.userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // getShownDialogs counts every dialog shown during the test, so three events, two of them
        // before the looper ran, must still produce a single prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
