/*
 * Runs the app with the identity service's game-token request answered by a canned response. It
 * then checks that the token arrives as a notification and is stored in settings under a key built
 * from language and version. It also checks that a listener asking for the token afterwards is
 * given it. The observer method posted collects notification names into mPosted, and the test
 * polls that list to know the token has come.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTokenTest
{
    /**
     * A copy-on-write list lets the polling loop in runUntil read while posted adds, whichever
     * thread posts the notification.
     */
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    /**
     * Registered by its name as a string in addObserver, so the method name must stay exactly
     * "posted".
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    /** Starts the app with the identity service answered from the mock file. */
    static ActivityController<AppActivity> launchAnsweringTokenRequest(String tokenResponse) throws Exception
    {
        // The rule matches POST requests to /identity/gameTokens, and tokenResponse is spliced in
        // as the raw response object, so it must itself be valid JSON.
        return TestApp.launch(TestApp.STARTUP_SETTINGS,
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/identity/gameTokens\"},\"response\":" + tokenResponse + "}");
    }

    @Test
    public void theTokenIsSavedForTheLanguageAndVersion() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
        // The data field is a JSON string holding escaped JSON, so once unescaped it reads
        // {"token":"tok-1"}.
        launchAnsweringTokenRequest("{\"status\":200,\"data\":\"{\\\"token\\\":\\\"tok-1\\\"}\"}");
        TestApp.runUntil(() -> !mPosted.isEmpty());

        assertEquals(1, mPosted.size());
        assertEquals("tok-1", bfgSettings.getString("game_service_token", null));
        // The environment key is the preferred language, an underscore, then the version, so for a
        // language L it reads L_1.10.229.
        assertEquals(bfgUtils.userPreferredLanguage() + "_1.10.229", bfgSettings.getString("game_service_token_environment", null));
        List<String> handed = new ArrayList<>();
        // The token is already stored, so the listener is expected to be called before
        // waitForToken returns; handed is checked right after with no waiting.
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener()
        {
            public void onCompletion(String token) { handed.add(token); }
            public void onError(Exception error) { handed.add(error.getMessage()); }
        });
        assertEquals(List.of("tok-1"), handed);
    }
}
