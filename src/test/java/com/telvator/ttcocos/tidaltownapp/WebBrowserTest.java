/*
 * Follows an alert from the startup settings into the in-app browser. The startup answer carries a
 * notification whose "Read" button has an internal link with VAR_COUNTRY_CODE and VAR_UI_TYPE
 * placeholders. Clicking it should start bfgWebBrowser with those placeholders filled in. The test
 * then builds that browser and checks its views and that links stay inside it. It also checks that
 * Back finishes the browser and posts the closed notification, which posted() records. Last, it
 * checks the URLs that the privacy and terms pages open.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest
{
    /**
     * The notification name posted when the browser closes; the test registers for it and looks
     * for it in mPosted.
     */
    private static final String CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    /** Startup settings carrying an alert whose button opens a page in the app. */
    private static final String ALERT_WITH_INTERNAL_LINK = "{\"request\":{\"method\":\"GET\",\"urlPattern\":\"/startup/settings/v1/\"},"
            + "\"response\":{\"status\":200,\"data\":\"{\\\"bundleId\\\":\\\"com.telvator.tidaltowngooglef2p\\\",\\\"appStore\\\":\\\"google\\\","
            + "\\\"notification\\\":[{\\\"messageId\\\":7,\\\"message\\\":\\\"Our news\\\",\\\"cancelButtonTitle\\\":\\\"Later\\\","
            + "\\\"otherButtonTitle\\\":\\\"Read\\\",\\\"otherButtonLink\\\":\\\"http://127.0.0.1/VAR_COUNTRY_CODE/news.html?ui=VAR_UI_TYPE\\\","
            + "\\\"otherButtonLinkType\\\":\\\"internal\\\",\\\"startDateTime\\\":\\\"2000-01-01T00:00:00+0000\\\","
            + "\\\"endDateTime\\\":\\\"2999-01-01T00:00:00+0000\\\",\\\"lastModifiedDateTime\\\":\\\"2000-01-01T00:00:00+0000\\\","
            + "\\\"language\\\":\\\"en\\\"}]}\"}}";
    /**
     * Copy-on-write, so posted() can add while the test reads the list.
     */
    private final List<String> mPosted = new CopyOnWriteArrayList<>();
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /**
     * Reached by name through addObserver, so its name and public signature must stay as they are.
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void anAlertsInternalLinkOpensThePageUnderTheBackButton() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", CLOSED, null);
        TestApp.launch(ALERT_WITH_INTERNAL_LINK);
        // The alert comes only after the startup answer is handled, so the test polls for it.
        TestApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the browser's start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextBrowser();
        // The placeholders are filled: VAR_COUNTRY_CODE becomes "en" and VAR_UI_TYPE becomes
        // "web".
        assertEquals("http://127.0.0.1/en/news.html?ui=web", intent.getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY));

        // The loading text pulses while the page loads: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // Built from the intent the app sent, so the browser gets the same start URL extra.
        bfgWebBrowser browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).setup().get();
        // The browser's first content child holds its views in a fixed order: back button, web
        // view, logo, loading text; the casts below depend on that order.
        ViewGroup screen = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        Button back = (Button) screen.getChildAt(0);
        WebView web = (WebView) screen.getChildAt(1);
        assertEquals("http://127.0.0.1/en/news.html?ui=web", shadowOf(web).getLastLoadedUrl());
        // Three seconds of clock, enough for the pulsing text to run while frames stay paused.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Robolectric's web view never reports 100%, so the logo and the loading text stay over it.
        ImageView logo = (ImageView) screen.getChildAt(2);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(R.drawable.bfg_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("Loading…", ((TextView) screen.getChildAt(3)).getText().toString());

        // A link opens in the same view; Back closes the browser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/en/more.html"));
        assertEquals("http://127.0.0.1/en/more.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Back", back.getText().toString());
        back.performClick();
        // Lets the close run its queued work before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertTrue(browser.isFinishing());
        assertTrue(mPosted.contains(CLOSED));

        bfgManager.sharedInstance().showPrivacy();
        // The privacy and terms pages also open in bfgWebBrowser, with the language in the path.
        assertEquals("https://www.appmaker.example/en/company/privacy.html", nextBrowser().getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY));
        bfgManager.sharedInstance().showTerms();
        assertEquals("https://www.appmaker.example/en/company/terms.html", nextBrowser().getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY));
    }

    /** The next browser the app started, passing over its other screens. */
    private Intent nextBrowser()
    {
        Intent started;
        // getNextStartedActivity removes each start it returns, so activities other than the
        // browser are consumed and skipped.
        while (!(started = shadowOf(mApplication).getNextStartedActivity()).getComponent().getClassName().equals(bfgWebBrowser.class.getName())) { }
        return started;
    }
}
