// Stand-in for the Rave Social SDK's scene view manager (sign-in service): started and stopped with
// the app's activities through RaveSocial.onStart/onStop.
package co.ravesocial.sdk.ui;

public class RaveSceneViewManager
{
    public enum ViewManagerState { STARTED, STOPPED }

    private volatile ViewManagerState mState = ViewManagerState.STOPPED;

    public ViewManagerState getState() { return mState; }

    public void onStart() { mState = ViewManagerState.STARTED; }

    public void onStop() { mState = ViewManagerState.STOPPED; }
}
