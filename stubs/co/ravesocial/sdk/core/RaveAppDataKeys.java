// Stand-in for the Rave Social SDK's app data keys (sign-in service): the current user's keys (one
// per game progress), the selected one, and those the user must choose between after two accounts
// met. Answers come on the main thread from the in-memory user; the observer hears every change.
package co.ravesocial.sdk.core;

import android.os.Handler;
import android.os.Looper;

import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;

import java.util.ArrayList;
import java.util.List;

public class RaveAppDataKeys
{
    private static volatile RaveAppDataKeysManager.RaveAppDataKeysStateObserver sObserver;

    public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer)
    {
        sObserver = observer;
    }

    public static void fetchCurrentState(final RaveAppDataKeysManager.RaveAppDataKeysStateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            RaveUser user = RaveSocial.getCurrentUser();
            if (user == null) {
                listener.onComplete(null, null, null, new RaveException("No current user"));
                return;
            }
            List<String> resolved = new ArrayList<>(user.appDataKeys);
            resolved.removeAll(user.unresolvedAppDataKeys);
            listener.onComplete(user.selectedAppDataKey, resolved, new ArrayList<>(user.unresolvedAppDataKeys), null);
        });
    }

    public static void fetchSelected(final RaveAppDataKeysManager.AppDataKeyListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            RaveUser user = RaveSocial.getCurrentUser();
            if (user == null)
                listener.onComplete(null, new RaveException("No current user"));
            else
                listener.onComplete(user.selectedAppDataKey, user.selectedAppDataKey == null ? new RaveException("No app data key selected") : null);
        });
    }

    public static void selectKey(final String appDataKey, final RaveCompletionListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            RaveUser user = RaveSocial.getCurrentUser();
            if (user == null || !user.appDataKeys.contains(appDataKey)) {
                listener.onComplete(new RaveException("Unknown app data key: " + appDataKey));
                return;
            }
            user.selectedAppDataKey = appDataKey;
            user.unresolvedAppDataKeys.clear();
            listener.onComplete(null);
            stateChanged(user);
        });
    }

    static void stateChanged(RaveUser user)
    {
        if (sObserver != null)
            sObserver.appDataKeyStateChanged(user.selectedAppDataKey, new ArrayList<>(user.unresolvedAppDataKeys));
    }
}
