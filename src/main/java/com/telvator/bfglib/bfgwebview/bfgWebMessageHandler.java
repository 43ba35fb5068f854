package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Reads the SDK messages that a web page sends by navigating to a "bfg:" URL, such as
 * "bfg://close" from the dashboard's continue and resume buttons. Other URLs are left to the web
 * view.
 */
public class bfgWebMessageHandler {
    private static final String TAG = "bfgWebMessageHandler";
    private static final String MESSAGE_SCHEME = "bfg";
    private static final String MESSAGE_CLOSE = "close";

    private final bfgWebViewClient.OnWebClientInteraction mListener;

    public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction listener) {
        mListener = listener;
    }

    /**
     * True when the URL was an SDK message, which the web view must then not load.
     */
    public boolean handleMessage(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!MESSAGE_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        if (MESSAGE_CLOSE.equalsIgnoreCase(uri.getHost())) {
            mListener.onWebViewRequestsClose();
        } else {
            bfgLog.w(TAG, "Ignoring unknown web message " + url);
        }
        return true;
    }
}
