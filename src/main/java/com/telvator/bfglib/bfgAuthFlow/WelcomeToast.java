package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Greets a signed-in player by name when the app starts. The Rave SDK's own welcome toast is
 * turned off (bfgRave), so this one is shown instead.
 */
public class WelcomeToast
{
	private static final String TAG = WelcomeToast.class.getSimpleName();

	/**
	 * Shows the toast over the activity when the current Rave user is signed in and has a display
	 * name. Nothing is shown without an activity.
	 */
	public static void showIfLoggedIn(@Nullable final Activity activity)
	{
		if (activity == null || !bfgRave.sharedInstance().isCurrentAuthenticated())
		{
			return;
		}

		final String displayName = bfgRave.currentRaveDisplayName();
		if (displayName == null)
		{
			return;
		}

		bfgLog.debug(TAG, "Welcoming " + displayName);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity, activity.getString(R.string.bfg_welcome_toast, displayName), Toast.LENGTH_LONG).show();
			}
		});
	}
}
