/*
 * Drives the dialog host through rejected answers: an unticked box, then a birth year exactly at
 * the minimal age. Each leaves the policy on screen with only its "shown" report. It then checks
 * that a year click in a picker left open across a recreation does not change the recreated
 * screen's year. After the player backs out, the flag age_requirement_met decides whether a new
 * session runs the consent check at all. newSession sends the game activity to the background and
 * back, then waits for the listener to hear something new.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.THIRD_PARTY;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.consentReports;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.openHost;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.pickBirthYear;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.policy;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.text;
import static com.telvator.ttcocos.tidaltownapp.GdprFirstLaunchTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GdprPolicyMistakesTest
{
    @Test
    public void mistakesRecordNothingAndThePlayerUnderAgeGetsNoPolicies() throws Exception
    {
        ActivityController<AppActivity> game = GdprFirstLaunchTest.launch(200,
                new JSONArray().put(policy("terms", THIRD_PARTY, false, 16, "I read the terms", "I accept ads")));
        ActivityController<bfgGdprDialogHost> host = openHost();
        // The instruction text's colour is what this test reads to tell a rejected accept: white
        // after one, another colour after a new year is picked.
        TextView instructions = host.get().findViewById(R.id.gdpr_instructions);

        // Only box 0 is ticked, so accepting is rejected for the unticked box 1.
        tick(host.get(), 0);
        pickBirthYear(host.get(), bfgUtils.getCurrentYear() - 30);
        accept(host.get());
        assertEquals("a box left unticked", Color.WHITE, instructions.getCurrentTextColor());

        tick(host.get(), 1);
        // The year 16 years back gives exactly the minimal age of 16, which the assertion below
        // shows is refused.
        pickBirthYear(host.get(), bfgUtils.getCurrentYear() - 16);
        assertNotEquals("a new year clears the red", Color.WHITE, instructions.getCurrentTextColor());
        accept(host.get());
        assertEquals("exactly the minimal age is too young", Color.WHITE, instructions.getCurrentTextColor());
        assertEquals("terms title", text(host.get(), R.id.gdpr_title));
        assertEquals(Arrays.asList("terms shown"), consentReports());
        // The only policy is required, so the player counts as opted in as soon as the policies
        // were fetched.
        assertTrue("with no optional policy the player is opted in at the first fetch", bfgManager.didAcceptPolicyControl(THIRD_PARTY));

        // The screen turns while the year picker is open, and a year is picked in it.
        host.get().findViewById(R.id.gdpr_year_button).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        host.recreate();
        // Position 20 would mean 20 years back, yet the recreated host still shows the year picked
        // before, 16 years back.
        picker.getListView().performItemClick(null, 20, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(bfgUtils.getCurrentYear() - 16), text(host.get(), R.id.gdpr_year_button));

        // The player leaves the policies unanswered.
        host.get().onBackPressed();
        // The host is torn down with the terms unanswered.
        host.pause().stop().destroy();
        GdprFirstLaunchTest.Listener listener = new GdprFirstLaunchTest.Listener();
        bfgManager.addPolicyListener(listener);
        // Cleared before the new session, so the consent check has to respect the age gate.
        bfgSettings.set("age_requirement_met", false);
        newSession(game, listener);
        assertEquals("the age gate keeps the policies from a player under age", Arrays.asList("completed"), listener.heard);
        // No activity was started, so the dialog host was not opened for the under-age player.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(bfgManager.didAcceptPolicyControl(THIRD_PARTY));
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());

        bfgSettings.set("age_requirement_met", true);
        newSession(game, listener);
        // Once the flag is true the next session runs the check again and the terms are due.
        TestApp.runUntil(() -> bfgGdprManager.getInstance().isConsentRequired());
        assertTrue("once of age, the check runs and finds the terms due", bfgGdprManager.getInstance().isConsentRequired());
    }

    private static void accept(Activity host)
    {
        host.findViewById(R.id.gdpr_accept_button).performClick();
        // Idling runs the accept click's posted work before its outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void newSession(ActivityController<AppActivity> game, GdprFirstLaunchTest.Listener listener) throws Exception
    {
        // The count is taken before the session change, so any new entry ends the wait.
        int heard = listener.heard.size();
        game.pause().stop();
        // The main looper is idled between stop and restart so work posted on stopping runs first,
        // as in a real trip to the background.
        shadowOf(Looper.getMainLooper()).idle();
        game.restart().resume();
        TestApp.runUntil(() -> listener.heard.size() > heard);
    }
}
