/*
 * Runs the branding screen the library starts and checks how it is shown and handed off. The test
 * starts branding and finds the branding intent among the activities the app started. It builds
 * that activity on a paused choreographer and checks the logo, its scaling, and that it finishes
 * after 600 ms of looper time. Tearing it down posts the completion notification and lifts
 * placement suppression. A second run with two images checks the second slide's scaling, and that
 * a tap on the content's third child finishes the activity.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest
{
    private final List<String> mPosted = new CopyOnWriteArrayList<>();
    private final Application mApplication = RuntimeEnvironment.getApplication();

    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void theBrandingListShowsInTurnThenPlacementsComeBack() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        // Starting branding suppresses placements until the show's end, which the last asserts of
        // the first run check.
        assertTrue(bfgManager.sharedInstance().startBranding());
        assertTrue(bfgPlacementsInternal.placementsAreSuppressed());
        Intent intent;
        // Skips earlier started activities, such as the app's own, until the branding one. The
        // loop throws if none was started, since the next intent is then null.
        while (!(intent = shadowOf(mApplication).getNextStartedActivity()).getComponent().getClassName().equals(bfgBrandingViewController.class.getName())) { }
        // The extra holds the names of the images the activity shows; here it is only the logo.
        assertEquals(Arrays.asList("bfg_logo"), intent.getSerializableExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY));

        // Slides move only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
        ViewGroup content = branding.get().findViewById(android.R.id.content);
        ImageView logo = (ImageView) content.getChildAt(0);
        // The first content child is the logo, created from the library's drawable and stretched
        // to fill.
        assertEquals(R.drawable.bfg_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.FIT_XY, logo.getScaleType());
        // 600 ms of main looper time is enough for this one-image show to end on its own, without
        // a tap.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(branding.get().isFinishing());
        // The completion is checked only after a full teardown plus 100 ms of looper time, not
        // while the finishing activity is still alive.
        branding.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertTrue(mPosted.contains(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
        assertFalse(bfgPlacementsInternal.placementsAreSuppressed());

        // With a second image, it slides in after the first; a tap anywhere ends the show.
        intent.putExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY, new ArrayList<>(Arrays.asList("bfg_logo", "web_button_back")));
        // The same intent, now naming two images, builds a second activity; the first is already
        // destroyed.
        ActivityController<bfgBrandingViewController> two = Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
        content = two.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        // After 600 ms the second image is the content's second child and, unlike the logo, is
        // fitted to the center rather than stretched.
        ImageView second = (ImageView) content.getChildAt(1);
        assertEquals(R.drawable.web_button_back, shadowOf(second.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.FIT_CENTER, second.getScaleType());
        // Not finishing yet: with two images, the 600 ms that ended the one-image show only
        // reaches the second slide.
        assertFalse(two.get().isFinishing());
        // The content's third child takes the tap that ends the show.
        content.getChildAt(2).performClick();
        assertTrue(two.get().isFinishing());
    }
}
