/*
 * Covers how bfgManager opens links. showMoreGames offers a store page or opens the catalogue app.
 * navigateToURL fills placeholder keywords, follows a referral redirect served by a local HTTP
 * server, and sends a store deep link with no handler to its web shop. While offline, every link
 * is refused and a no-connection alert is shown. transformDeepLinkToRetailLink is checked on its
 * own for each store scheme. installViewer registers activities for given schemes so link intents
 * resolve as on a device.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void linksOpenInTheAppThatHandlesThemOrInItsStore() throws Exception
    {
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        // Drains the activities started by launch, so later reads see only those started by this
        // test.
        while (shadowOf(mApplication).getNextStartedActivity() != null) { }
        // As on a device, a link that no installed app handles fails to start.
        shadowOf(mApplication).checkActivities(true);
        installViewer("https");
        // Only https and market viewers exist at this point, and the amzn scheme never gets one.
        installViewer("market");
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();

        // More games: without the catalogue app, an alert offers its store page; with it, the app opens.
        manager.showMoreGames();
        // Without the catalogue app, showMoreGames shows an alert.
        TestApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the catalogue app's store page, and gamefinder is recorded as
        // the session end event.
        assertEquals("market://details?id=com.appmaker.storeappAndroidGoogleFree", shadowOf(mApplication).getNextStartedActivity().getDataString());
        assertEquals("gamefinder", manager.sessionEndEvent);
        // Once a viewer for the catalogue app's scheme exists, showMoreGames starts it directly
        // with no alert.
        installViewer("com.appmaker.storeappandroidgooglefree");
        manager.showMoreGames();
        assertEquals("com.appmaker.storeappandroidgooglefree://", shadowOf(mApplication).getNextStartedActivity().getDataString());

        // A link gets its keywords filled in; a referral link is followed to where it leads, and a
        // store link whose app is missing opens the store's web shop.
        assertTrue(manager.navigateToURL("https://www.example.com/app?id=VAR_BUNDLE_ID&ui=VAR_UI_TYPE"));
        Intent view = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // VAR_BUNDLE_ID becomes the app's id and VAR_UI_TYPE becomes "no".
        assertEquals("https://www.example.com/app?id=com.telvator.tidaltowngooglef2p&ui=no", view.getDataString());
        List<String> referrals = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request's query, then redirects with a 302 to an amzn deep link.
            referrals.add(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Location", "amzn://apps/android?p=com.example.game");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        assertTrue(manager.navigateToURL("http://127.0.0.1:" + server.getAddress().getPort() + "/offer?bfg_nav_tag=referral"));
        // navigateToURL returns before the redirect is followed, so the test waits for the started
        // activity.
        TestApp.runUntil(() -> shadowOf(mApplication).peekNextStartedActivity() != null);
        server.stop(0);
        // The request keeps the original query and gains a google_aid parameter after it.
        assertTrue(referrals.get(0).startsWith("bfg_nav_tag=referral&google_aid="));
        // No amzn viewer is installed, so the redirect target opens as its web shop link.
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.example.game", shadowOf(mApplication).getNextStartedActivity().getDataString());
        bfgManager.startActivityWithDataUri(Uri.parse("market://details?id=com.example.game"));
        // With a market viewer installed, the deep link opens unchanged.
        assertEquals("market://details?id=com.example.game", shadowOf(mApplication).getNextStartedActivity().getDataString());

        // Off line: no link opens, and the no-connection alert names the store.
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling delivers the offline broadcast before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.checkForInternetConnection(true));
        assertFalse(manager.navigateToURL("https://www.example.com/"));
        assertNull(shadowOf(mApplication).getNextStartedActivity());
        // A link refused for lack of a connection records FAS as the session end event.
        assertEquals("FAS", manager.sessionEndEvent);
        manager.showAlert(true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Connection", alert.getTitle().toString());
        // The alert names Google Play as the store.
        assertEquals("Unable to reach Google Play. Please check your internet connection and try again.", alert.getMessage().toString());
    }

    @Test
    public void storeDeepLinksBecomeTheStoresWebLinks()
    {
        // market details, collection and search links move under the Play Store web paths, and
        // amzn links move to the web shop path. An https link comes back unchanged.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://details?id=com.example.game")));
        assertEquals("https://play.google.com/store/apps/collection/editors_choice", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://apps/collection/editors_choice")));
        assertEquals("https://play.google.com/store/search?q=pub:Example", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://search?q=pub:Example")));
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.example.game", bfgManager.transformDeepLinkToRetailLink(Uri.parse("amzn://apps/android?p=com.example.game")));
        assertEquals("https://www.example.com/", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://www.example.com/")));
    }

    /** Installs an app that views links of the given scheme. */
    private void installViewer(String scheme)
    {
        // Dots are removed from the scheme to form the viewer's package name, so the catalogue
        // scheme gives com.example.comappmakerstoreappandroidgooglefree.
        ComponentName viewer = new ComponentName("com.example." + scheme.replace(".", ""), "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Implicit VIEW intents resolve against this filter, which needs the DEFAULT category and
        // the scheme.
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
