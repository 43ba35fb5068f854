/*
 * Makes every token request answer 500 and counts refresh attempts. Each step sets a stale token,
 * advances the main looper ten seconds and checks whether the token was cleared. Twelve steps must
 * see exactly ten clears, with only the refreshing notification posted and the waiting listener
 * told "Token refresh failed". Pausing, stopping, restarting and resuming the activity must then
 * start a new request, seen as a second posted notification.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTokenRetryTest
{
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    /**
     * Called by name for both registered notifications; only the name is kept, in posting order.
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void aFailedTokenRequestIsRetriedTenTimesTenSecondsApart() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
        ActivityController<AppActivity> app = GameTokenTest.launchAnsweringTokenRequest("{\"status\":500}");
        TestApp.runUntil(() -> !mPosted.isEmpty());
        TestApp.runUntil(() -> false);
        List<String> handed = new ArrayList<>();
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener()
        {
            public void onCompletion(String token) { handed.add(token); }
            public void onError(Exception error) { handed.add(error.getMessage()); }
        });

        int attempts = 0;
        // Twelve steps instead of ten would catch an eleventh or twelfth attempt made after the
        // retries should have run out.
        for (int i = 0; i < 12; i++)
        {
            // Each attempt clears the stored token before it asks.
            bfgSettings.set("game_service_token", "stale");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // A null token after a step means an attempt cleared the stale value during that
            // ten-second window.
            if (bfgSettings.getString("game_service_token", null) == null)
                attempts++;
        }
        assertEquals(10, attempts);
        assertEquals(List.of("BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION"), mPosted);
        // Once the retries are spent, the waiting caller is told, and the next resume asks again.
        assertEquals(List.of("Token refresh failed"), handed);
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        app.restart().resume();
        TestApp.runUntil(() -> mPosted.size() == 2);
        assertEquals(2, mPosted.size());
    }
}
