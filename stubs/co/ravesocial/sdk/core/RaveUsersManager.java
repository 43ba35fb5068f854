// Stand-in for the Rave Social SDK's user manager (sign-in service): holds the current user and the
// accounts signed in during this process (one per plugin), switches between them and reports each
// change to the login status listener. Changes run on the main thread, as the service's answers do.
package co.ravesocial.sdk.core;

import android.os.Handler;
import android.os.Looper;

import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.login.RaveLoginStatusListener;
import co.ravesocial.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import java.util.HashMap;
import java.util.Map;

public class RaveUsersManager
{
    public static class RaveUserChanges
    {
        public String displayName;
    }

    private volatile RaveUser mCurrent;
    private final Map<String, RaveUser> mAccounts = new HashMap<>();
    private volatile RaveLoginStatusListener mLoginListener;

    public RaveUser getCurrent() { return mCurrent; }

    /** A guest that sets a display name becomes personalized. */
    public void pushUserChanges(final RaveUserChanges changes, final RaveCompletionListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            RaveUser user = mCurrent;
            if (user == null) {
                listener.onComplete(new RaveException("No current user"));
                return;
            }
            if (changes.displayName != null) {
                user.displayName = changes.displayName;
                if (user.state == RaveUser.RaveUserState.ANONYMOUS)
                    user.state = RaveUser.RaveUserState.PERSONALIZED;
            }
            listener.onComplete(null);
        });
    }

    // The calls below are how RaveSocial and the scene pack change the session; they run on the main thread.

    public void setLoginListener(RaveLoginStatusListener listener) { mLoginListener = listener; }

    /** A new guest with this rave id becomes the current user. */
    public void loginAsGuest(String raveId)
    {
        mCurrent = new RaveUser(raveId);
        changed(RaveLoginStatus.LOGGED_IN);
    }

    /**
     * Signs in with a plugin ("BigFish", "Facebook", "Google+"). The first time a plugin is used the
     * current user becomes that account; later the account signed in with it before comes back,
     * bringing the current user's app data key along for the user to choose between the two.
     */
    public void loginWith(String pluginKey)
    {
        RaveUser user = mCurrent;
        RaveUser account = mAccounts.get(pluginKey);
        if (account == null) {
            account = user != null ? user : new RaveUser(RaveUser.newId());
            mAccounts.put(pluginKey, account);
        } else if (user != null && user != account && user.selectedAppDataKey != null
                && !account.appDataKeys.contains(user.selectedAppDataKey)) {
            account.appDataKeys.add(user.selectedAppDataKey);
            account.unresolvedAppDataKeys.clear();
            if (account.selectedAppDataKey != null)
                account.unresolvedAppDataKeys.add(account.selectedAppDataKey);
            account.unresolvedAppDataKeys.add(user.selectedAppDataKey);
            account.selectedAppDataKey = null;
        }
        account.state = RaveUser.RaveUserState.AUTHENTICATED;
        account.tokens.put(pluginKey, RaveUser.newId());
        if ("BigFish".equals(pluginKey) && account.thirdPartyId == null)
            account.thirdPartyId = RaveUser.newId();
        mCurrent = account;
        changed(RaveLoginStatus.LOGGED_IN);
    }

    /** Ends the session (tokens dropped); a new guest follows when newGuestRaveId is not null. */
    public void logOut(String newGuestRaveId)
    {
        RaveUser user = mCurrent;
        if (user != null)
            user.tokens.clear();
        mCurrent = null;
        changed(RaveLoginStatus.LOGGED_OUT);
        if (newGuestRaveId != null)
            loginAsGuest(newGuestRaveId);
    }

    private void changed(RaveLoginStatus status)
    {
        if (mLoginListener != null)
            mLoginListener.onLoginStatusChanged(status, null);
        if (mCurrent != null)
            RaveAppDataKeys.stateChanged(mCurrent);
    }
}
