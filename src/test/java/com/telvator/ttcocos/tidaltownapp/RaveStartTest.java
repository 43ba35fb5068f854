/*
 * Checks that the app's start brings Rave up with the expected application id, server and started
 * scene manager, and releases placements. The guest's login must reach the game exactly once. A
 * separate check shows that FriendStruct copies a Rave contact's id, name and image link, and
 * returns null for a missing contact or one with no user.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;

import co.ravesocial.sdk.RaveSettings;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveContact;
import co.ravesocial.sdk.core.RaveUser;
import co.ravesocial.sdk.ui.RaveSceneViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RaveStartTest
{
    @Test
    public void raveStartsWithItsConfigurationAndTheGameHearsOneLogin() throws Exception
    {
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        // Waits for both conditions, since placements are released for Rave apart from the
        // background init.
        TestApp.runUntil(() -> bfgRave.sharedInstance().isBackgroundInitFinished() && !bfgPlacementsInternal.placementsAreSuppressed());

        assertTrue(bfgRave.sharedInstance().isRaveInitialized());
        // The application id is read through its full key string, and the server through the
        // library constant.
        assertEquals("tidaltown", RaveSettings.get("RaveSettings.General.ApplicationID"));
        assertEquals("https://client.rave-api.com", RaveSettings.get(RaveSettings.General.ServerURL));
        assertEquals(RaveSceneViewManager.ViewManagerState.STARTED, RaveSocial.getManager().getSceneViewManager().getState());
        // The ready listeners ran: placements are no longer held back for Rave.
        assertFalse(bfgPlacementsInternal.placementsAreSuppressed());
        String guest = RaveSocial.getCurrentUser().getRaveId();
        // bfgRave reports the same id that the Rave SDK holds for the current user.
        assertEquals(guest, bfgRave.sharedInstance().currentRaveId());
        // The guest's login reaches the game's delegate once, though both the login status and the end of the start report it.
        assertEquals(1, Collections.frequency(NativeEngine.calls, "WriteLog[bfgRaveUserDidLogin: " + guest + "]"));
    }

    @Test
    public void aFriendIsMadeFromARaveContactAndNotFromAMissingOne()
    {
        FriendStruct friend = FriendStruct.createWithRaveContact(new RaveContact("f00d", "Marina", "https://pictures.example/f00d.png"));
        assertEquals("f00d", friend.getId());
        assertEquals("Marina", friend.getName());
        assertEquals("https://pictures.example/f00d.png", friend.getImageLink());
        // Both a null contact and a contact built around no user give null instead of an empty
        // friend.
        assertNull(FriendStruct.createWithRaveContact(null));
        assertNull(FriendStruct.createWithRaveContact(new RaveContact((RaveUser) null)));
    }
}
