package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTokenTest
{
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    /** Starts the app with the game's service id set and the identity service answered from the mock file. */
    static void launchWithGameServiceId(String tokenResponse) throws Exception
    {
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("game_service_identifier", "tidaltown-game");
        TestApp.launch(null, settings, TestApp.STARTUP_SETTINGS,
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/identity/gameTokens\"},\"response\":" + tokenResponse + "}");
    }

    @Test
    public void theTokenIsSavedForTheLanguageAndVersion() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
        launchWithGameServiceId("{\"status\":200,\"data\":\"{\\\"token\\\":\\\"tok-1\\\"}\"}");
        TestApp.runUntil(() -> !mPosted.isEmpty());

        assertEquals(1, mPosted.size());
        assertEquals("tok-1", bfgSettings.getString("game_service_token", null));
        assertEquals(bfgUtils.userPreferredLanguage() + "_1.10.229", bfgSettings.getString("game_service_token_environment", null));
    }
}
