/*
 * Checks the promotion dashboard across a start and several resumes. With a recent last-shown time
 * the start only posts the continue notification and preloads the page in a hidden web view. Once
 * that time is reset, a resume shows the page from the HTTP cache without another request. Both
 * the close link and an invalid-page report finish the dashboard. When it is switched off or
 * offline, a resume only posts the resumed notification. Notifications arrive through
 * NSNotificationCenter calling posted, and mServed counts server hits. All steps share one app and
 * the library's settings, so their order is needed.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgwebview.bfgControllerInterfaceForJavaScript;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromotionDashboardTest.PlatformHttpResponseCache.class)
public class PromotionDashboardTest
{
    /** Lets the platform's own HTTP response cache run: Robolectric's shadow of it caches nothing. */
    @Implements(HttpResponseCache.class)
    public static class PlatformHttpResponseCache
    {
    }

    private static final String RESUMED = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    /**
     * A copy-on-write list, so whichever thread posts can append while the test thread reads it.
     */
    private final List<String> mPosted = new CopyOnWriteArrayList<>();
    /**
     * Counted before and after the resume; an unchanged count proves the dashboard's page came
     * from the cache.
     */
    private final AtomicInteger mServed = new AtomicInteger();
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /**
     * NSNotificationCenter is given this method by the name "posted", so the name and the public
     * signature must stay as they are.
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void aResumeShowsThePagePreloadedEarlierAndItsCloseButtonContinues() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            mServed.incrementAndGet();
            byte[] page = "<div class='gdn-webview'><a id='btn-continue' href='bfg://close'>Continue</a></div>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // One hour of freshness lets the cache serve the page on the later resume without
            // going back to the server.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The platform cache's header code is set up by its HTTP client, which a device has loaded.
        Class.forName("com.android.okhttp.OkHttpClient");
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", RESUMED, null);

        // The dashboard is on but was shown a moment ago: the start only continues and preloads.
        ActivityController<AppActivity> app = launch("http://127.0.0.1:" + server.getAddress().getPort());
        // The preloader field is filled in by background work after the start, so it is polled.
        TestApp.runUntil(() -> preloader() != null);
        assertTrue(mPosted.contains("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"));
        // The dashboard counts as shown a moment ago, so the start opens no dashboard screen.
        assertNull(nextDashboard());
        WebView preloader = preloader();
        String pageUrl = shadowOf(preloader).getLastLoadedUrl();
        WebViewClient cacheClient = shadowOf(preloader).getWebViewClient();
        // The preloader's client is asked for the page, as the web view would ask, and the body
        // read back must be the page the server served.
        try (InputStream page = cacheClient.shouldInterceptRequest(preloader, pageUrl).getData())
        {
            assertTrue(new String(page.readAllBytes()).contains("gdn-webview"));
        }
        cacheClient.onPageFinished(preloader, pageUrl);
        // Server hits after the preload; the resume must not add any.
        int served = mServed.get();

        // An hour later the app comes back: the dashboard shows the page from the cache.
        bfgSettings.set("dashboard_last_shown_dtm", 0L);
        Intent dashboardIntent = resume(app);
        ActivityController<bfgWebGDNViewController> dashboard = Robolectric.buildActivity(bfgWebGDNViewController.class, dashboardIntent).setup();
        // The dashboard's web view is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) dashboard.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(served, mServed.get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, pageUrl);
        ((bfgControllerInterfaceForJavaScript) shadowOf(web).getJavascriptInterface("bfgWebGDNViewControllerInterface")).ReportPageValid();
        TestApp.runUntil(() -> web.getVisibility() == View.VISIBLE);
        assertEquals("javascript:sdkReady();", shadowOf(web).getLastLoadedUrl());

        // A plain link stays in the page; the continue button closes the dashboard.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "bfg://close"));
        assertTrue(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        // The resumed notification follows the dashboard's close, so it is waited for after
        // destroy.
        TestApp.runUntil(() -> mPosted.contains(RESUMED));
        assertTrue(mPosted.contains(RESUMED));

        // A page that is not the dashboard's closes it too.
        ActivityController<bfgWebGDNViewController> invalid = Robolectric.buildActivity(bfgWebGDNViewController.class, dashboardIntent).setup();
        WebView invalidWeb = (WebView) ((ViewGroup) invalid.get().findViewById(android.R.id.content)).getChildAt(0);
        ((bfgControllerInterfaceForJavaScript) shadowOf(invalidWeb).getJavascriptInterface("bfgWebGDNViewControllerInterface")).ReportPageInvalid();
        TestApp.runUntil(() -> invalid.get().isFinishing());
        assertTrue(invalid.get().isFinishing());
        invalid.pause().stop().destroy();

        // Switched off, or off line: only the continue message.
        bfgSettings.set("dashboard_active", 0);
        bfgSettings.set("dashboard_last_shown_dtm", 0L);
        mPosted.clear();
        assertNull(resume(app));
        assertTrue(mPosted.contains(RESUMED));
        bfgSettings.set("dashboard_active", 1);
        bfgSettings.set("dashboard_last_shown_dtm", 0L);
        // A connectivity broadcast with no connectivity marks the device offline before the
        // resume.
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        mPosted.clear();
        assertNull(resume(app));
        assertTrue(mPosted.contains(RESUMED));
        server.stop(0);
    }

    /** Starts the app as TestApp does, with the dashboard on, last shown now, on the given server. */
    private ActivityController<AppActivity> launch(String dashboardServer) throws Exception
    {
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("gdn_serverdomain", dashboardServer);
        settings.put("dashboard_active", 1);
        // Stored in seconds, not milliseconds.
        settings.put("dashboard_last_shown_dtm", new Date().getTime() / 1000);
        return TestApp.launch(null, settings, TestApp.STARTUP_SETTINGS);
    }

    /** The hidden web view the library preloads the dashboard's page in. */
    private static WebView preloader()
    {
        try
        {
            // Reads the library's private static field by reflection; if it is renamed the test
            // fails with an AssertionError.
            Field loader = bfgManagerInternal.class.getDeclaredField("sGdnLoader");
            loader.setAccessible(true);
            return (WebView) loader.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Sends the app to the background and back; returns the dashboard's intent, if it was started. */
    private Intent resume(ActivityController<AppActivity> app) throws Exception
    {
        // Idling between stop and restart lets the background step finish before the app returns.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        app.restart().resume();
        // Peeks rather than takes, so nextDashboard still finds the started intent; either outcome
        // ends the wait.
        TestApp.runUntil(() -> mPosted.contains(RESUMED) || shadowOf(mApplication).peekNextStartedActivity() != null);
        return nextDashboard();
    }

    private Intent nextDashboard()
    {
        Intent started;
        // Takes started intents in turn, skipping non-dashboard activities, and returns null once
        // the queue is empty.
        while ((started = shadowOf(mApplication).getNextStartedActivity()) != null
                && !started.getComponent().getClassName().equals(bfgWebGDNViewController.class.getName())) { }
        return started;
    }
}
