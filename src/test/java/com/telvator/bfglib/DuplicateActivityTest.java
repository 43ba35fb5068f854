/*
 * Checks that bfgManager.removeDuplicateActivity returns false for a freshly set-up plain Activity
 * while the manager has not been started.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuplicateActivityTest
{
    @Test
    public void nothingIsRemovedBeforeTheManagerStarts()
    {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(bfgManager.removeDuplicateActivity(screen));
    }
}
