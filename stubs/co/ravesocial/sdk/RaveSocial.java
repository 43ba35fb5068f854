// Stand-in for the Rave Social SDK's entry point (sign-in service): starts once the configuration
// names a server, then keeps a current user in memory (a guest when auto guest login is on),
// signs in with plugins, logs out, and reports login status changes to the registered listener.
// Answers come on the main thread, as the service's do.
package co.ravesocial.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.ravesocial.sdk.core.RaveAuthenticationManager;
import co.ravesocial.sdk.core.RaveUser;
import co.ravesocial.sdk.core.RaveUsersManager;
import co.ravesocial.sdk.login.RaveLoginStatusListener;

import java.util.UUID;

public class RaveSocial
{
    public static final RaveUsersManager usersManager = new RaveUsersManager();
    public static final RaveAuthenticationManager authenticationManager = new RaveAuthenticationManager();
    private static final RaveManager sManager = new RaveManager();
    private static volatile boolean sInitialized;
    /** Rave id the guest that start-up logs in will get, known as soon as start-up is asked for. */
    private static volatile String sPendingGuestId;

    /** Called by the scene pack when it starts. */
    public static void initialize(Context context, final RaveCompletionListener listener)
    {
        final String serverUrl = RaveSettings.get(RaveSettings.General.ServerURL);
        if (usersManager.getCurrent() == null && sPendingGuestId == null && autoGuestLogin())
            sPendingGuestId = newRaveId();
        post(() -> {
            if (TextUtils.isEmpty(serverUrl)) {
                listener.onComplete(new RaveException("Rave is not configured: " + RaveSettings.General.ServerURL + " is not set"));
                return;
            }
            sInitialized = true;
            if (usersManager.getCurrent() == null && sPendingGuestId != null) {
                usersManager.loginAsGuest(sPendingGuestId);
                sPendingGuestId = null;
            }
            listener.onComplete(null);
        });
    }

    public static boolean isInitialized() { return sInitialized; }

    public static void setLoginListener(RaveLoginStatusListener listener) { usersManager.setLoginListener(listener); }

    public static RaveUser getCurrentUser() { return usersManager.getCurrent(); }

    public static String getVolatileRaveId()
    {
        RaveUser user = usersManager.getCurrent();
        return user != null ? user.getRaveId() : sPendingGuestId;
    }

    public static boolean isLoggedIn() { return usersManager.getCurrent() != null; }

    public static boolean isLoggedInAsGuest() { return isLoggedIn() && !isAuthenticated(); }

    public static boolean isPersonalized() { return hasState(RaveUser.RaveUserState.PERSONALIZED); }

    public static boolean isAuthenticated() { return hasState(RaveUser.RaveUserState.AUTHENTICATED); }

    private static boolean hasState(RaveUser.RaveUserState state)
    {
        RaveUser user = usersManager.getCurrent();
        return user != null && user.getAccountState() == state;
    }

    /** Signs in with a plugin ("BigFish", "Facebook", "Google+"); used by the scene pack. */
    public static void loginWith(final String pluginKey, final RaveCompletionListener listener)
    {
        post(() -> {
            RaveException error = sInitialized ? null : new RaveException("Rave is not initialized");
            if (error == null)
                usersManager.loginWith(pluginKey);
            if (listener != null)
                listener.onComplete(error);
        });
    }

    public static void logOut()
    {
        logOut(null);
    }

    public static void logOut(final RaveCompletionListener listener)
    {
        post(() -> {
            usersManager.logOut(autoGuestLogin() ? newRaveId() : null);
            if (listener != null)
                listener.onComplete(null);
        });
    }

    public static RaveManager getManager() { return sManager; }

    public static void onStart(Activity activity) { sManager.getSceneViewManager().onStart(); }

    public static void onStop(Activity activity) { sManager.getSceneViewManager().onStop(); }

    private static boolean autoGuestLogin()
    {
        return RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin);
    }

    private static String newRaveId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
