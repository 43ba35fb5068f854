package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's own screens. Each lifecycle step is reported to bfgManager, which tracks the
 * activities to tell when the application goes to the background and comes back.
 */
public class bfgActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bfgManager.activityCreated(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		bfgManager.start(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		bfgManager.stop(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		bfgManager.activityFinished(this);
	}
}
