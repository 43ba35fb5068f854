/*
 * Builds a confirmation dialog that names a placement and offers two buttons, either as a support
 * DialogFragment or as a plain AlertDialog for a given Activity. On the fragment path, newInstance
 * stores the placement name in the arguments, onCreate reads it back, and onCreateDialog builds
 * the dialog and routes taps to overridable hooks. The static path builds the same dialog but logs
 * taps directly. Both adjust the font size when the dialog is shown.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugDialogFragment extends DialogFragment
{
	public static final String TAG = "bfgPlacementsDebug";

	protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";
	protected String mPlacementName;

	/**
	 * Use this rather than the constructor, because onCreate reads the name from the arguments
	 * bundle. Without setArguments, getArguments() returns null there.
	 */
	public static bfgPlacementsDebugDialogFragment newInstance(String placementName)
	{
		Bundle fragmentBundle = new Bundle();
		fragmentBundle.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);

		bfgPlacementsDebugDialogFragment fragment = new bfgPlacementsDebugDialogFragment();
		fragment.setArguments(fragmentBundle);

		return fragment;
	}

	/**
	 * Hook for subclasses. The base version only logs the tap, and handleNegativeButton below does
	 * the same for the other button.
	 */
	protected void handlePositiveButton()
	{
		bfgLog.i(TAG, "Positive button tapped.");
	}

	protected void handleNegativeButton()
	{
		bfgLog.i(TAG, "Negative button tapped.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlacementName = getArguments().getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// mPlacementName is already set here, because the fragment lifecycle runs onCreate before
		// onCreateDialog.
		builder.setMessage("Choose action for placement " + mPlacementName);

		builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				handlePositiveButton();
			}
		});

		builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				handleNegativeButton();
			}
		});

		AlertDialog alertDialog = builder.create();
		// The font is adjusted in the show callback, which runs once the dialog is displayed
		// rather than at create().
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				bfgAlertUtils.fixFontSize(getActivity(), (AlertDialog)dialog);
			}
		});
		return alertDialog;
	}

	/**
	 * Fragment-free variant for activities that cannot host support fragments. Being static, it
	 * cannot reach the overridable hooks, so its buttons only log.
	 */
	public static final AlertDialog createAlertDialogWithPlacement(final String placement, final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Choose action for placement " + placement);

		builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				bfgLog.i(TAG, "Positive button tapped.");
			}
		});

		builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				bfgLog.i(TAG, "Negative button tapped.");
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				bfgAlertUtils.fixFontSize(activity, (AlertDialog)dialog);
			}
		});
		return alertDialog;
	}
}
