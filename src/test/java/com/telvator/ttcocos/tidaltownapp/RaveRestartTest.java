/*
 * Sets up what an earlier run would leave behind: a Rave session signed in under the display name
 * Marina, and a CachedRaveIds preferences file holding the current and prior ids. It then starts
 * the app. The start must greet the player by name, report the prior id as a guest, and log the
 * player's login exactly once.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telvator.bfglib.bfgreporting.bfgRave;

import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUsersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RaveRestartTest
{
    @Test
    public void aSignedInPlayerIsWelcomedAtTheNextStartAndThePriorIdIsKnown() throws Exception
    {
        // What an earlier run left: Rave's signed-in session (kept by the Rave SDK) and the cached ids.
        RaveSocial.usersManager.loginWith("BigFish");
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.displayName = "Marina";
        // The callback ignores the result. Idling below lets the change finish before the id is
        // read.
        RaveSocial.usersManager.pushUserChanges(changes, exception -> { });
        shadowOf(Looper.getMainLooper()).idle();
        String account = RaveSocial.getCurrentUser().getRaveId();
        // commit writes synchronously, so the cache is on disk before the app starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("CachedRaveIds", Context.MODE_PRIVATE).edit()
                .putString("CurrentRaveId", account).putInt("CurrentAuthentication", 2)
                .putString("PriorRaveId", "0a1b2c").putInt("PriorAuthentication", 0).commit();

        // The activity itself is not needed, so the launch result is not awaited.
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        TestApp.runUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Welcome back, Marina!", ShadowToast.getTextOfLatestToast());
        // Both the prior id and its guest flag come from the prior entries seeded in the cache.
        assertEquals("0a1b2c", bfgRave.sharedInstance().lastRaveId());
        assertTrue(bfgRave.sharedInstance().isLastGuest());
        // No login status came at start, so the end of the start tells the game of the login.
        assertEquals(1, Collections.frequency(NativeEngine.calls, "WriteLog[bfgRaveUserDidLogin: " + account + "]"));
    }
}
