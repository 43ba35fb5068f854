package com.telvator.bfglib.deeplinking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Hands the deep links that opened the app to the game's listener. A deep link that arrives
 * before the game has set its listener is kept (the latest one) and handed over when it is set.
 */
public class bfgDeepLinkTracker {

  private static final bfgDeepLinkTracker sInstance = new bfgDeepLinkTracker();

  private bfgDeepLinkListener mListener;
  private bfgDeepLinkHolder mPendingDeepLink;

  private bfgDeepLinkTracker() {
  }

  @NonNull
  public static bfgDeepLinkTracker getInstance() {
    return sInstance;
  }

  public synchronized void setDeepLinkListener(@Nullable bfgDeepLinkListener deepLinkListener) {
    mListener = deepLinkListener;
    if (mListener != null && mPendingDeepLink != null) {
      bfgDeepLinkHolder deepLink = mPendingDeepLink;
      mPendingDeepLink = null;
      mListener.onDeepLinkReceived(deepLink);
    }
  }

  public synchronized void trackDeepLink(@NonNull bfgDeepLinkHolder deepLink) {
    if (mListener != null) {
      mListener.onDeepLinkReceived(deepLink);
    } else {
      mPendingDeepLink = deepLink;
    }
  }
}
