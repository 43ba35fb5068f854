// Stand-in for the Rave Social SDK's toast display (sign-in service): how Rave's messages are shown.
package co.ravesocial.sdk.ui;

import android.content.Context;

public interface RaveToastDisplay
{
    void showToast(Context context, String message);

    void showWelcomeUserToast(Context context, String displayName);
}
