// Stand-in for the Rave Social SDK's app data key callbacks (sign-in service).
package co.ravesocial.sdk.core;

import co.ravesocial.sdk.RaveException;

import java.util.List;

public interface RaveAppDataKeysManager
{
    interface RaveAppDataKeysStateObserver
    {
        void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
    }

    interface AppDataKeyListener
    {
        void onComplete(String selectedKey, RaveException exception);
    }

    interface RaveAppDataKeysStateListener
    {
        void onComplete(String selectedKey, List<String> resolvedKeys, List<String> unresolvedKeys, RaveException exception);
    }
}
