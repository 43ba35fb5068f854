/*
 * Checks that when the startup settings carry no ratings switch at all, a significant event shows
 * the rating prompt.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingDefaultTest
{
    @Test
    public void promptsAreOnWhenTheServerDoesNotSwitchThem() throws Exception
    {
        // The trailing comma is removed together with the key so that the remaining settings JSON
        // stays valid.
        AppActivity screen = TestApp.launch(TestApp.STARTUP_SETTINGS.replace("\\\"ratingsPrompt\\\":1,", "")).get();
        // A review_url in the settings shows that the startup settings have been applied.
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null);

        bfgRating.sharedInstance().userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The null check comes first, so a missing dialog fails the assertion instead of throwing.
        assertTrue(prompt != null && prompt.isShowing());
    }
}
