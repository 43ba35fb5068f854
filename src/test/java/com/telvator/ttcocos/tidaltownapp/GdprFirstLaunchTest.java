/*
 * Tests the first-launch consent flow: the game starts with a mocked consent server returning two
 * policies, the library starts its dialog host, and the test answers each policy through its
 * views. It ticks opt-in boxes, picks a birth year and accepts the first policy, then declines the
 * optional second one. Along the way it checks that policy listeners are told the current state as
 * soon as they are added, and that placements are suppressed while policies show. It also reads
 * back the consent reports queued in settings. The static helpers build policy JSON and mock
 * rules, launch the app, open the host and drive its widgets, and other consent tests in the
 * package reuse them.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class GdprFirstLaunchTest
{
    static final String THIRD_PARTY = bfgManager.PolicyControlConstants.THIRD_PARTY_TARGETED_ADVERTISING;

    /** Writes down what a policy listener is told. */
    public static class Listener implements bfgPolicyListener
    {
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void willShowPolicies()
        {
            heard.add("willShow");
        }

        @Override
        public void onPoliciesCompleted()
        {
            heard.add("completed");
        }
    }

    @Test
    public void eachPolicyIsShownAnsweredRecordedAndReported() throws Exception
    {
        // The first policy is required, controls THIRD_PARTY, needs age 16 and has two boxes. The
        // second is optional, has no age check and has one box.
        launch(200, new JSONArray().put(policy("terms", THIRD_PARTY, false, 16, "I read the terms", "I accept ads"))
                .put(policy("offers", "PERSONALISEDOFFERS", true, 0, "Send me offers")));
        Activity host = openHost().get();
        Listener early = new Listener();
        bfgManager.addPolicyListener(early);
        // This listener is added after the host is up, so "willShow" is already in its list before
        // any answer is given.
        assertEquals("a listener added while the policies show is told at once", Arrays.asList("willShow"), early.heard);
        Listener away = new Listener();
        bfgManager.addPolicyListener(away);
        // Added and removed before the flow ends; the last assertion shows what it gets on
        // re-adding.
        bfgManager.removePolicyListener(away);
        assertTrue(bfgPlacementsInternal.placementsAreSuppressed());

        assertEquals("terms title", text(host, R.id.gdpr_title));
        assertEquals("1/2", text(host, R.id.gdpr_dialog_number));
        // The anchor that policy puts in policyText becomes the message's first URL span, keeping
        // its href.
        URLSpan[] links = ((Spanned) ((TextView) host.findViewById(R.id.gdpr_message)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals("https://policies.example/terms", links[0].getURL());
        // The decline button is hidden for a required policy.
        assertEquals(View.GONE, host.findViewById(R.id.gdpr_decline_button).getVisibility());
        LinearLayout boxes = host.findViewById(R.id.gdpr_checkbox_container);
        // Child 1 holds the second opt-in text, so the boxes follow the order of optInText.
        assertEquals("I accept ads", ((CheckBox) boxes.getChildAt(1)).getText().toString());
        tick(host);
        // Thirty years back is well over the minimal age of 16.
        pickBirthYear(host, bfgUtils.getCurrentYear() - 30);
        assertEquals(String.valueOf(bfgUtils.getCurrentYear() - 30), text(host, R.id.gdpr_year_button));
        host.findViewById(R.id.gdpr_accept_button).performClick();
        // Idling the main looper runs the work the click posted, so the next policy is on screen
        // before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("offers title", text(host, R.id.gdpr_title));
        assertEquals("2/2", text(host, R.id.gdpr_dialog_number));
        // minimalAge 0 makes ageVerification false, so the age container is hidden for the second
        // policy.
        assertEquals(View.GONE, host.findViewById(R.id.gdpr_age_verification_container).getVisibility());
        host.findViewById(R.id.gdpr_decline_button).performClick();
        // Declining the last policy, which is optional, ends the flow and finishes the host.
        TestApp.runUntil(host::isFinishing);

        assertTrue(host.isFinishing());
        assertEquals(Arrays.asList("willShow", "completed"), early.heard);
        assertFalse("placements come back", bfgPlacementsInternal.placementsAreSuppressed());
        assertTrue(bfgManager.didAcceptPolicyControl(THIRD_PARTY));
        assertFalse(bfgManager.didAcceptPolicyControl("PERSONALISEDOFFERS"));
        // A declined control is recorded as declined, not merely as not accepted.
        assertTrue(bfgGdprPolicyHelper.didDeclinePolicyControl("PERSONALISEDOFFERS"));
        assertEquals(Arrays.asList("terms shown", "terms accepted", "offers shown", "offers declined"), consentReports());

        Listener late = new Listener();
        bfgManager.addPolicyListener(late);
        // Added after the flow ended, so only "completed" is delivered.
        assertEquals("a listener added after the policies is told at once", Arrays.asList("completed"), late.heard);
        bfgManager.addPolicyListener(away);
        // Re-adding the removed listener delivers both states at once.
        assertEquals("a listener removed meanwhile is told on its return", Arrays.asList("willShow", "completed"), away.heard);
    }

    // Helpers for this package's consent tests

    static JSONObject policy(String id, String control, boolean optional, int minimalAge, String... optIns) throws JSONException
    {
        return new JSONObject().put("id", id).put("title", id + " title")
                .put("policyText", "Read our <a href=\"https://policies.example/" + id + "\">" + id + "</a>.")
                .put("acceptButtonText", "Accept").put("declineButtonText", "Decline").put("instructionText", "Tick every box")
                .put("minimalAgeVerificationText", "Your year of birth").put("optInText", new JSONArray(Arrays.asList(optIns)))
                .put("controls", new JSONArray().put(control))
                .put("config", new JSONObject().put("optional", optional).put("ageVerification", minimalAge > 0).put("minimalAge", minimalAge));
    }

    static String answer(String method, String urlPattern, int status, String data) throws JSONException
    {
        // With a null method, org.json drops the key, so the rule names no method. data goes in as
        // a string, so the response data is the raw text given.
        return new JSONObject().put("request", new JSONObject().put("method", method).put("urlPattern", urlPattern))
                .put("response", new JSONObject().put("status", status).put("data", data)).toString();
    }

    /**
     * Starts the game with the consent server giving this answer. The reporting servers are down, so
     * the reports stay queued where a test can read them; nothing else is answered.
     */
    static ActivityController<AppActivity> launch(int consentStatus, JSONArray policies) throws Exception
    {
        // Preloading comes before launch because the consent check's clock starts with the game.
        preloadClasses();
        // The last rule has no method, an empty pattern and a 404 status, the form these tests use
        // to answer every other request.
        return TestApp.launch(TestApp.STARTUP_SETTINGS, answer("GET", "/consent-service/mobile/v2/", consentStatus, policies.toString()),
                answer("POST", "/consent-reporting/", 503, ""), answer("POST", "/telemetry/", 503, ""), answer(null, "", 404, ""));
    }

    /**
     * The consent check gives the policies 10 s of real time to reach the screen while the game
     * starts. Robolectric instruments each class on its first use on the main thread, which on a busy
     * machine can take longer than that, so the game's classes and an activity are loaded first.
     */
    static void preloadClasses() throws Exception
    {
        // A relative path, resolved against the working directory, so tests must run from the
        // module root.
        Path root = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(root))
        {
            // Casting the method reference to Iterable allows a for-each over the stream, while
            // the try block still closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
            {
                try
                {
                    // The path relative to root, with '/' turned into '.' and ".class" removed,
                    // gives the binary name, e.g. a/B$C.class becomes a.B$C. Passing false loads
                    // the class without running static initialisers, and failures are ignored so
                    // one bad class does not stop the rest.
                    Class.forName(root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""), false,
                            GdprFirstLaunchTest.class.getClassLoader());
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        // Setting up one plain Activity warms the activity machinery before the game's first one.
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** Waits for the library to start its dialog host with the policies, then brings it up. */
    static ActivityController<bfgGdprDialogHost> openHost() throws Exception
    {
        // A one-element array so the lambda can keep the found intent across polls.
        Intent[] started = new Intent[1];
        TestApp.runUntil(() -> {
            // Drains started intents until the dialog host's is found; other intents are dropped
            // and leave started[0] null.
            for (Intent i; started[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            {
                started[0] = bfgGdprDialogHost.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            // The wait also needs gdpr_show_policies stored, so the policies are present before
            // the host is built.
            return started[0] != null && bfgSettings.get("gdpr_show_policies") != null;
        });
        assertNotNull("the consent check starts the dialog host", started[0]);
        assertFalse("the policies came in time", bfgSettings.getBoolean("gdpr_finish_dialog", false));
        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, started[0]).setup();
        // Runs the layout work posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static String text(Activity host, int id)
    {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** Ticks the given opt-in boxes of the dialog showing, or all of them. */
    static void tick(Activity host, int... boxes)
    {
        LinearLayout container = host.findViewById(R.id.gdpr_checkbox_container);
        // With no indexes given, every box from 0 to the child count is ticked; tick(host, 1)
        // ticks only the second box.
        for (int box : boxes.length > 0 ? boxes : IntStream.range(0, container.getChildCount()).toArray())
        {
            ((CheckBox) container.getChildAt(box)).setChecked(true);
        }
    }

    static void pickBirthYear(Activity host, int year)
    {
        host.findViewById(R.id.gdpr_year_button).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 is the current year and each row goes one year back, so a year 30 years ago is
        // clicked at position 30.
        picker.getListView().performItemClick(null, bfgUtils.getCurrentYear() - year, 0);
    }

    /** "policyId action" of each consent report sent, in order. */
    static List<String> consentReports() throws JSONException
    {
        List<String> reports = new ArrayList<>();
        // Reads the consent reports left queued in settings, which launch keeps there by answering
        // the reporting service 503; with none queued it reads "[]".
        JSONArray queue = new JSONArray(bfgSettings.getString("gdprEventQueue", "[]"));
        for (int i = 0; i < queue.length(); i++)
        {
            reports.add(queue.getJSONObject(i).getString("policyId") + " " + queue.getJSONObject(i).getString("action"));
        }
        return reports;
    }
}
