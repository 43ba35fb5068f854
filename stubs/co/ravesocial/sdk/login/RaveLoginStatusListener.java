// Stand-in for the Rave Social SDK's login status callback (sign-in service).
package co.ravesocial.sdk.login;

import co.ravesocial.sdk.RaveException;

public interface RaveLoginStatusListener
{
    enum RaveLoginStatus { LOGGED_IN, LOGGED_OUT, ERROR }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
