/*
 * Shows the placement debug dialog on the topmost activity reported by bfgManager. It uses the
 * fragment form when that activity is a FragmentActivity and a plain AlertDialog otherwise.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugUI
{
	private static final String TAG = bfgPlacementsDebugUI.class.getSimpleName();

	public static void requestPlacementHandlingUserInput(final String placementName)
	{
		Activity topmostViewController = bfgManager.sharedInstance().getTopMostViewController();
		// With no topmost activity, nothing is shown. An IllegalStateException raised while
		// showing is logged instead of propagated.
		if (topmostViewController != null) {
			try {
				bfgPlacementsDebugDialogFragment dialog;
				if (topmostViewController instanceof FragmentActivity) {
					dialog = bfgPlacementsDebugDialogFragment.newInstance(placementName);
					dialog.show(((FragmentActivity) topmostViewController).getSupportFragmentManager(), "tag");
				} else {
					AlertDialog alertDialog = bfgPlacementsDebugDialogFragment.createAlertDialogWithPlacement(placementName, topmostViewController);
					if (alertDialog != null) {
						alertDialog.show();
					}
				}
			} catch (IllegalStateException e) {
				bfgLog.e(TAG, "Exception thrown trying to display the debug Placement: " + e);
			}
		}
	}
}
