package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the SDK's start-up tasks in the background, each exactly once, on its own thread, and only
 * after every task it depends on has run. A task may still wait inside on a singleton that another
 * task opens, so they run side by side. initializeSingletons returns when all of them have run.
 */
public class BackgroundInitialization
{
	private static final String TAG = BackgroundInitialization.class.getSimpleName();

	public void initializeSingletons(@NonNull ArrayList<ClassDependency> dependencies)
	{
		final Map<String, CountDownLatch> done = new HashMap<>();
		for (ClassDependency dependency : dependencies)
		{
			done.put(dependency.getKey(), new CountDownLatch(1));
		}

		for (final ClassDependency dependency : dependencies)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					for (String key : dependency.getDependsOn())
					{
						await(done.get(key));
					}
					runTask(dependency);
					done.get(dependency.getKey()).countDown();
				}
			}, dependency.getKey()).start();
		}

		for (CountDownLatch latch : done.values())
		{
			await(latch);
		}
	}

	private static void await(@NonNull CountDownLatch latch)
	{
		try
		{
			latch.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A task that throws is logged and counts as run, so the tasks after it still start.
	 */
	private void runTask(@NonNull ClassDependency dependency)
	{
		bfgLog.debug(TAG, "STARTUP: running " + dependency.getKey());
		try
		{
			dependency.getTask().run();
		}
		catch (RuntimeException e)
		{
			bfgLog.e(TAG, "STARTUP: " + dependency.getKey() + " failed", e);
		}
	}
}
