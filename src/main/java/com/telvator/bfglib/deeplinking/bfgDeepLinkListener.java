package com.telvator.bfglib.deeplinking;

import android.support.annotation.NonNull;

/**
 * Set by the game through bfgGameReporting.setDeepLinkListener to be told which deep link opened
 * the app.
 */
public interface bfgDeepLinkListener {

  void onDeepLinkReceived(@NonNull bfgDeepLinkHolder deepLinkHolder);
}
