// Stand-in for the cocos2d-x engine's activity (a game engine is not rebuilt): the engine's GL
// thread is one worker thread that runs what the game hands it, in order. It is a support
// FragmentActivity because the library that the game hosts shows its fragment dialogs (the rating
// prompt, the placements debug list) only over one.
package org.cocos2dx.lib;

import android.support.v4.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends FragmentActivity
{
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    public void runOnGLThread(Runnable runnable)
    {
        sGLThread.execute(runnable);
    }
}
