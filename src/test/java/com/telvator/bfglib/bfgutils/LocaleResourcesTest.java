/*
 * Checks that the locale helper still returns resources in the requested locale when the SDK level
 * is forced down to 16. It does so by reading the platform's French cancel string.
 */
package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleResourcesTest
{
    @Test
    public void anOlderDeviceGetsTheRequestedLocalesStrings()
    {
        // Robolectric lets the static be overwritten, so the helper takes its older-device path
        // for this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        assertEquals("Annuler", bfgLocaleUtils.getInstance().getLocaleBasedResources(RuntimeEnvironment.getApplication(), Locale.FRANCE).getString(android.R.string.cancel));
    }
}
