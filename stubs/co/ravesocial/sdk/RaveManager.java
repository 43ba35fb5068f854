// Stand-in for the Rave Social SDK's manager behind RaveSocial.getManager() (sign-in service).
package co.ravesocial.sdk;

import co.ravesocial.sdk.ui.RaveSceneViewManager;

public class RaveManager
{
    private final RaveSceneViewManager mSceneViewManager = new RaveSceneViewManager();

    public RaveSceneViewManager getSceneViewManager() { return mSceneViewManager; }
}
