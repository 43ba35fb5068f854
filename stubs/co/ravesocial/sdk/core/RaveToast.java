// Stand-in for the Rave Social SDK's toasts (sign-in service): the scene pack's welcome message goes
// to the display the app set, if any.
package co.ravesocial.sdk.core;

import android.content.Context;

import co.ravesocial.sdk.ui.RaveToastDisplay;

public class RaveToast
{
    private static volatile RaveToastDisplay sImplementation;

    public static void setImplementation(RaveToastDisplay implementation) { sImplementation = implementation; }

    public static void showWelcomeUserToast(Context context, String displayName)
    {
        if (sImplementation != null)
            sImplementation.showWelcomeUserToast(context, displayName);
    }
}
