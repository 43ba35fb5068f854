/*
 * Checks that the library pauses the game once when its first branding screen comes up, and
 * resumes it only after the last overlapping screen closes. The test itself is the pause and
 * resume delegate and records each callback in mGame. Comparing the whole list checks both the
 * number and the order of the calls.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest implements bfgManagerPauseResumeDelegate
{
    /**
     * Callbacks in the order received; an extra pause or an early resume changes the list and
     * fails the comparison.
     */
    private final List<String> mGame = new ArrayList<>();

    @Override
    public void bfgManagerShouldPauseGame() { mGame.add("pause"); }

    @Override
    public void bfgManagerShouldResumeGame() { mGame.add("resume"); }

    /** Shows the library's branding screen over the game, as the system starts the activity it asks for. */
    private static ActivityController<bfgBrandingViewController> showBranding(AppActivity game)
    {
        // The library asks the game's activity to start the branding screen, and Robolectric only
        // queues that intent. It is taken from the shadow and built into a live activity here, as
        // the system would.
        bfgManager.sharedInstance().startBranding();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
    }

    @Test
    public void theGameIsPausedOnceWhileTheLibrarysScreensAreUp() throws Exception
    {
        // The single mock entry has an empty URL pattern and answers 404.
        AppActivity game = TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}").get();
        // Waiting for a session id lets the library's startup finish before the delegate is added.
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null);
        bfgManager.addPauseResumeDelegate(this);

        ActivityController<bfgBrandingViewController> first = showBranding(game);
        ActivityController<bfgBrandingViewController> second = showBranding(game);
        // Two screens are up but only one pause has been sent.
        assertEquals(List.of("pause"), mGame);
        first.pause().stop().destroy();
        // The second screen is still open, so closing the first leaves the game paused with no
        // resume.
        assertTrue(bfgManager.isPaused());
        assertEquals(List.of("pause"), mGame);
        second.pause().stop().destroy();
        assertEquals(List.of("pause", "resume"), mGame);
    }
}
