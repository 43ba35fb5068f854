package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Object that the GDN page's verification script calls (as bfgWebGDNViewControllerInterface) to
 * say whether the page loaded in one web view is a valid GDN page.
 */
public class bfgControllerInterfaceForJavaScript {
    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    // Called on the web view's JavaScript thread; the controller moves to the UI thread itself.
    @JavascriptInterface
    public void ReportPageValid() {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }
}
