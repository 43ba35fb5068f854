package com.telvator.bfglib.DeepLinkAttribution;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

/**
 * Attributes sessions to the deep links that opened the app. When bfgManagerInternal starts a
 * session of type "deep_link", the link it stored as "referrerUrl" is handed to
 * bfgDeepLinkTracker for the game.
 */
public class DeepLinkAttributionMgr {

  private static final String TAG = DeepLinkAttributionMgr.class.getSimpleName();
  /** Provider id of a link that opened the app directly (an app link), not one resolved by an attribution service. */
  public static final int PROVIDER_ID_APP_LINK = 0;

  private static DeepLinkAttributionMgr sInstance;

  private DeepLinkAttributionMgr() {
  }

  public static synchronized void initialize() {
    if (sInstance == null) {
      sInstance = new DeepLinkAttributionMgr();
      NSNotificationCenter.AddObserver(sInstance, "notification_session_start", NSNotificationCenter.BFG_NOTIFICATION_SESSION_START, null);
    }
  }

  public void notification_session_start(NSNotification notification) {
    bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
    if ("deep_link".equals(manager.sessionStartType)) {
      String url = bfgSettings.getString("referrerUrl", null);
      bfgLog.debug(TAG, "Session started from deep link " + url);
      bfgDeepLinkTracker.getInstance().trackDeepLink(new bfgDeepLinkHolder(url, null, null, PROVIDER_ID_APP_LINK));
    }
  }
}
