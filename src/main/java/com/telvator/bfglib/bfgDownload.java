package com.telvator.bfglib;

/**
 * Tells the game that a download it asked for (component "game") has finished or failed.
 */
@Deprecated
public class bfgDownload
{
	public static final String BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED = "bfg_download_status_changed";

	public static void downloadStatusChanged()
	{
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED, null), 0L);
	}
}
