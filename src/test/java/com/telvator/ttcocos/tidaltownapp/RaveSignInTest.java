/*
 * Drives Rave sign-in, sign-out, profile, newsletter, display-name and app-data-key flows from a
 * started app. The flows run through the dialogs the library shows, and the outcomes are read from
 * three places: the game's log lines in NativeEngine.calls, a delegate that records each callback,
 * and RaveIdChanged notifications. startAsGuest begins every test as a guest, because a sign-in
 * left by an earlier test would otherwise carry over.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveAppDataKeys;

import co.ravesocial.bigfishscenepack.BigFishScenePack;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RaveSignInTest
{
    /** The game's delegate, also noting what the library tells it. */
    static class Heard extends blRaveDelegate
    {
        /**
         * A copy-on-write list accepts adds from callback threads while the test thread reads it.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * Each callback appends a fixed phrase, plus the exception message for failures, so a test
         * can assert both the order and the content of what was heard.
         */
        @Override public void bfgRaveSignInSucceeded() { heard.add("signed in"); }
        @Override public void bfgRaveSignInFailedWithError(Exception e) { heard.add("sign in failed: " + e.getMessage()); }
        @Override public void bfgRaveUserDidLogout() { heard.add("logged out"); }
        @Override public void bfgRaveProfileCanceled() { heard.add("profile closed"); }
        @Override public void bfgRaveProfileFailedWithError(Exception e) { heard.add("profile failed: " + e.getMessage()); }
        @Override public void bfgRaveChangeDisplayNameDidSucceed() { heard.add("name changed"); }
        @Override public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) { heard.add("name refused: " + e.getMessage()); }
    }

    /**
     * Filled by raveIdChanged, which the notification center calls by its name "raveIdChanged", so
     * that method must stay public with this signature.
     */
    public final List<String> changedIds = new CopyOnWriteArrayList<>();

    public void raveIdChanged(NSNotification notification)
    {
        // The id is read from the current user when the notification arrives, not from the
        // notification itself.
        changedIds.add(RaveSocial.getCurrentUser().getRaveId());
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int logged(String line)
    {
        // Counts exact matches of the log call made for this line, for example
        // "WriteLog[bfgRaveUserDidLogin: <id>]".
        return Collections.frequency(NativeEngine.calls, "WriteLog[" + line + "]");
    }

    /** Starts the app and waits for Rave; a player signed in by an earlier test signs out first. */
    private static AppActivity startAsGuest() throws Exception
    {
        AppActivity activity = TestApp.launch(TestApp.STARTUP_SETTINGS).get();
        // Waiting for the background init ensures that isAuthenticated and logout act on a ready
        // Rave.
        TestApp.runUntil(() -> bfgRave.sharedInstance().isBackgroundInitFinished());
        if (RaveSocial.isAuthenticated())
            bfgRave.sharedInstance().logoutCurrentUser();
        // Idling lets a logout's callbacks finish before the test goes on.
        idle();
        return activity;
    }

    private static void signInWith(int plugin)
    {
        // Clicks the item at this index in the latest list dialog, which is the sign-in chooser
        // shown by presentSignIn or presentProfile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(plugin);
        idle();
    }

    @Test
    public void aSignInIsHeardByTheGameAndTheRaveIdsAreKept() throws Exception
    {
        AppActivity activity = startAsGuest();
        bfgRave.sharedInstance().presentSignIn(activity);
        signInWith(0);
        String account = RaveSocial.getCurrentUser().getRaveId();
        assertTrue(RaveSocial.isAuthenticated());
        // The count may already be above one, so later checks compare against it and not against a
        // fixed number.
        int accountLogins = logged("bfgRaveUserDidLogin: " + account);
        assertTrue(accountLogins > 0);

        // The observer is added only after the first sign-in, so changedIds holds just the logout
        // and the second sign-in.
        NSNotificationCenter.defaultCenter().addObserver(this, "raveIdChanged", "RaveIdChanged", null);
        bfgRave.sharedInstance().logoutCurrentUser();
        idle();
        String guest = RaveSocial.getCurrentUser().getRaveId();
        bfgRave.sharedInstance().presentSignIn(activity);
        signInWith(0);

        // Logging out switches to a new guest id, and signing in switches back to the account,
        // giving this order.
        assertEquals(Arrays.asList(guest, account), changedIds);
        assertEquals(1, logged("bfgRaveUserDidLogin: " + guest));
        assertEquals(accountLogins + 1, logged("bfgRaveUserDidLogin: " + account));
        // lastRaveId is the id held just before the latest switch, here the guest.
        assertEquals(guest, bfgRave.sharedInstance().lastRaveId());
        // Kept for the next start.
        SharedPreferences cached = activity.getSharedPreferences("CachedRaveIds", Context.MODE_PRIVATE);
        // The cache may be written after the sign-in completes, so the test waits for it before
        // reading the entries.
        TestApp.runUntil(() -> account.equals(cached.getString("CurrentRaveId", null)));
        assertEquals(account, cached.getString("CurrentRaveId", null));
        assertEquals(guest, cached.getString("PriorRaveId", null));
    }

    @Test
    public void aLoginErrorIsLoggedAndANullOneIsNot() throws Exception
    {
        startAsGuest();
        // Snapshots the call count, so the null-exception case can be shown to add no call at all.
        int lines = NativeEngine.calls.size();
        bfgRave.sharedInstance().onLoginStatusChanged(RaveLoginStatus.ERROR, null);
        assertEquals(lines, NativeEngine.calls.size());
        // An error that carries an exception is logged with the exception's message.
        bfgRave.sharedInstance().onLoginStatusChanged(RaveLoginStatus.ERROR, new RaveException("No connection"));
        assertEquals(1, logged("bfgRaveUserLoginError: No connection"));
    }

    @Test
    public void aGuestSignsInBeforeTheProfileAndSigningOutIsHeard() throws Exception
    {
        AppActivity activity = startAsGuest();
        Heard delegate = new Heard();
        bfgRave.sharedInstance().setDelegate(delegate);

        // A guest asking for the profile is first shown the sign-in chooser, and the profile opens
        // only after signing in.
        bfgRave.sharedInstance().presentProfile(activity);
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        signInWith(1);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(signIn, profile);
        // The negative button closes the profile, which the delegate hears as "profile closed".
        profile.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        bfgRave.sharedInstance().logoutCurrentUser();
        idle();

        assertEquals(Arrays.asList("signed in", "profile closed", "logged out"), delegate.heard);
        // After logout the session falls back to a guest.
        assertTrue(RaveSocial.isLoggedInAsGuest());
    }

    @Test
    public void theNewsletterSignUpIsSaved() throws Exception
    {
        AppActivity activity = startAsGuest();
        bfgSplash.displayNewsletter(activity, "main menu");
        AlertDialog scene = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(scene).getView()).setText("Player@Example.com");
        scene.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(bfgSettings.getBoolean("newsletter_subscribed", false));
        // The email is stored in lower case.
        assertTrue(BigFishScenePack.getNewsletterEmails().contains("player@example.com"));
        bfgSplash.displayNewsletter(activity, "main menu");
        // A player who has signed up is not offered a second dialog, so the latest dialog is still
        // the first one.
        assertSame("no second sign-up is offered", scene, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDisplayNameOfFourToFifteenCharactersIsTaken() throws Exception
    {
        startAsGuest();
        Heard delegate = new Heard();
        bfgRave.sharedInstance().setDelegate(delegate);

        // "Mar" has 3 characters and "Marina Tidewater" has 16, so both are refused. "Mari" (4)
        // and "Marina Tidewate" (15) are the bounds that are accepted.
        bfgRave.changeRaveDisplayName("Mar");
        bfgRave.changeRaveDisplayName("Marina Tidewater");
        bfgRave.changeRaveDisplayName("Mari");
        idle();
        assertEquals("Mari", bfgRave.currentRaveDisplayName());
        bfgRave.changeRaveDisplayName("Marina Tidewate");
        idle();

        assertEquals("Marina Tidewate", bfgRave.currentRaveDisplayName());
        assertEquals(Arrays.asList("name refused: Display name must be 4-15 characters.", "name refused: Display name must be 4-15 characters.",
                "name changed", "name changed"), delegate.heard);
    }

    @Test
    public void appDataKeysReachTheirCallbacks() throws Exception
    {
        startAsGuest();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The first state change gives the current key, which the test then selects and fetches.
        bfgRaveAppDataKeys.listenForStateChange((key, previous, unresolved, error) -> heard.add("state " + key));
        TestApp.runUntil(() -> !heard.isEmpty());
        // Removes the "state " prefix, leaving only the key.
        String key = heard.get(0).substring("state ".length());

        bfgRaveAppDataKeys.selectRaveAppDataKey(key, (selected, previous, unresolved, error) -> heard.add("selected " + selected + " " + error));
        bfgRaveAppDataKeys.fetchCurrentAppDataKey((current, previous, unresolved, error) -> heard.add("fetched " + current + " " + error));
        TestApp.runUntil(() -> heard.size() == 3);

        // The select answers before the fetch, and both report the same key with no error.
        assertEquals(Arrays.asList("state " + key, "selected " + key + " null", "fetched " + key + " null"), heard);
    }

    @Test
    public void aFetchOrSelectStartedFromItsOwnCallbackIsAnswered() throws Exception
    {
        startAsGuest();
        // No state listener is registered, so heard receives only the fetch and select answers.
        bfgRaveAppDataKeys.listenForStateChange(null);
        List<String> heard = new CopyOnWriteArrayList<>();

        // A refresh from the fetch's answer, and a retry from the failed select's.
        bfgRaveAppDataKeys.fetchCurrentAppDataKey(new bfgRaveAppDataKeys.Callback() {
            @Override public void onComplete(String current, String previous, List<String> unresolved, Exception error) {
                heard.add("fetched " + current);
                // The size check limits the repeat to the first answer, so the callback reissues
                // the fetch only once.
                if (heard.size() == 1)
                    bfgRaveAppDataKeys.fetchCurrentAppDataKey(this);
            }
        });
        TestApp.runUntil(() -> heard.size() == 2);
        String key = heard.get(0).substring("fetched ".length());
        // A key the service does not know fails, so the callback gets a null selection and an
        // error.
        bfgRaveAppDataKeys.selectRaveAppDataKey("unknown", new bfgRaveAppDataKeys.Callback() {
            @Override public void onComplete(String selected, String previous, List<String> unresolved, Exception error) {
                heard.add("selected " + selected);
                // The retry uses the known key and runs only on error, so its successful answer
                // ends the chain.
                if (error != null)
                    bfgRaveAppDataKeys.selectRaveAppDataKey(key, this);
            }
        });
        TestApp.runUntil(() -> heard.size() == 4);

        assertEquals(Arrays.asList("fetched " + key, "fetched " + key, "selected null", "selected " + key), heard);
    }
}
