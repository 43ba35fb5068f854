/*
 * Walks the rating prompt through its answers. "Later" closes the prompt, resumes the game, and
 * lets the next significant event ask again. "Yes" opens the review page and stops all further
 * prompts. While a prompt is showing, bfgManager reports the game as paused.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest
{
    @Test
    public void laterAsksAgainAndYesOpensTheReviewPageOnce() throws Exception
    {
        AppActivity screen = TestApp.launch(TestApp.STARTUP_SETTINGS).get();
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null);
        bfgRating rating = bfgRating.sharedInstance();

        rating.userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing() && bfgManager.isPaused());
        // The neutral button is the "later" answer.
        prompt.findViewById(R.id.neutral_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing() || bfgManager.isPaused());

        // null: the top-most screen, the game's own.
        rating.userDidSignificantEvent(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog object shows that the prompt was built again, not that the closed one was
        // reopened.
        assertNotSame("later asks again", prompt, again);
        // The positive button is the "yes" answer.
        again.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent from the queue, so this check sees the review
        // page launch once.
        assertEquals("https://review.example/tidaltown", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(again.isShowing() || bfgManager.isPaused());

        rating.userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog is made, so the latest dialog is still the closed one and isShowing is
        // false.
        assertFalse("yes never asks again", ShadowDialog.getLatestDialog().isShowing());
    }
}
