package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * One start-up task: a key (a class name or a "TASK_*" name), the work to do and the keys of the
 * tasks that must have run before it.
 */
public class ClassDependency
{
	private final String mKey;
	private final Runnable mTask;
	private final List<String> mDependsOn;

	public ClassDependency(@NonNull String key, @NonNull Runnable task, String... dependsOnKeys)
	{
		mKey = key;
		mTask = task;
		mDependsOn = Arrays.asList(dependsOnKeys);
	}

	@NonNull
	String getKey()
	{
		return mKey;
	}

	@NonNull
	Runnable getTask()
	{
		return mTask;
	}

	@NonNull
	List<String> getDependsOn()
	{
		return mDependsOn;
	}
}
