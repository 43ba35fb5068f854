// Stand-in for the cocos2d-x engine's activity (a game engine is not rebuilt): the engine's GL
// thread is one worker thread that runs what the game hands it, in order.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity
{
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    public void runOnGLThread(Runnable runnable)
    {
        sGLThread.execute(runnable);
    }
}
