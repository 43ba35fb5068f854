package com.telvator.bfglib;

import android.support.annotation.NonNull;

/**
 * Public face of placements: the game logs named moments and the SDK can suppress placements
 * while its own screens are up. bfgPlacementsInternal does the work.
 */
public abstract class bfgPlacements
{
	/**
	 * Blocks until bfgPlacementsInternal has been initialized.
	 */
	@NonNull
	public static bfgPlacements sharedInstance()
	{
		return bfgPlacementsInternal.sharedInstance();
	}

	public abstract void setSuppressPlacement(boolean suppress);

	public abstract void logPlacement(@NonNull String placement);
}
