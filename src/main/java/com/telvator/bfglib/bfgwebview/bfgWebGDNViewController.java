/*
 * Shows a web dashboard page in this activity, but only when a copy of it is already in the HTTP
 * response cache. onCreate pauses the app, installs the cache and calls attemptToShowGdn. That
 * method builds the web views through attemptToLoadWeb and starts a timeout timer that finishes
 * the activity if no verification result arrives. Each finished page load injects a script whose
 * answer reaches ReportPageVerification, which on the UI thread cancels the timer and dialog and
 * then reveals the page through createViews or finishes. When only the static page is cached, the
 * dynamic page loads in a hidden background view that replaces it once verified, and onDestroy
 * tears everything down and resumes the app.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {

  /**
   * Key passed to isColdStart in onInit to decide whether the screen runs windowed.
   */
  private static final String ONETIME_INIT_GDN_NEEDED = "onetimeInitWithGdnNeeded";
  /**
   * Key passed to isColdStart in createViews to pick which page button is highlighted.
   */
  private static final String ONETIME_SHOW_GDN = "onetimeShowingGdn";

  /**
   * Query parameter names that buildFullUrl appends, in this order, to both dashboard URLs.
   */
  private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
  private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
  private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
  private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
  private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
  private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
  private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
  private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
  private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
  private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
  private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
  private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
  private static final String BFG_QUERY_PARAM_USER_ID = "userID";
  private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
  private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

  /**
   * Name under which the bridge object is added to each web view; the verification script in
   * onPageLoadFinishedNotification calls it by this same name, so the two must match.
   */
  private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

  private static final String TAG = "bfgWebGDN";

  protected WebView mWebView;
  protected WebView mBackgroundWebView;
  protected WebView mCacheCheckWebView;
  /**
   * Timeout timer set in attemptToShowGdn and cancelled by cancelLoadingState or onDestroy.
   */
  protected Timer mTimer;
  /**
   * Both full URLs are kept so createViews can tell which page the foreground view holds by
   * comparing its original URL.
   */
  private String mStaticGdnUrl;
  private String mDynamicGdnUrl;
  private ProgressDialog mProgressDialog;

  /**
   * The one dashboard server that the preload, both web-view clients and this screen name: the
   * setting gdn_serverdomain (a test or debug server), else the publisher's.
   */
  public static String gdnBaseUrl() {
    return bfgUtils.standardizeGetURL("gdn_serverdomain", "https://gdn.appmaker.example", "VAR_SERVER/");
  }

  /**
   * Appends app, device and user details to the base URL. The library version is written as eight
   * lowercase hex digits, so 0x1020304 becomes "01020304". The same inputs give the same string,
   * which the URL comparisons in createViews rely on.
   */
  public static String buildFullUrl(String baseUrl) {
    Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgAppUtils.getAppStoreName());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format(Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true));
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
    uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);
    bfgLog.debug(TAG, "Built web GDN URL: " + uriBuilder.build().toString());
    return uriBuilder.build().toString();
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // If BFGManager L0 init isn't successful, no point in keeping this
    // activity around using up resources.
    if (!bfgManager.isInitialized()) {
      bfgAppUtils.finishActivity(this);
      return;
    }

    // Tablets are held in sensor landscape and phones in sensor portrait.
    if (bfgUtils.isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    //Set up the cache
    try {
      // isCached and the cache-only foreground view depend on this 10 MiB store (10 * 1024 * 1024
      // bytes) under the "http" cache folder; if installing it fails, that is only logged.
      HttpResponseCache.install(new File(getCacheDir(), "http"), 10 * 1024 * 1024);
    } catch (IOException e) {
      bfgLog.debug(TAG, "HttpResponseCache not available.");
    }

    //Set content view
    setContentView(R.layout.web_loading);

    // onInit pauses the app here, and onDestroy resumes it.
    onInit();

    //Load GDN URL
    attemptToShowGdn();
  }

  public void onInit() {
    // The screen is windowed whenever isColdStart returns false for this key.
    bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isColdStart(ONETIME_INIT_GDN_NEEDED));
    bfgManager.pauseApp();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stores whole seconds since the epoch, so 1,700,000,000,123 ms is saved as 1,700,000,000.
    bfgSettings.set("dashboard_last_shown_dtm", new Date().getTime() / 1000L);
  }

  public void attemptToShowGdn() {
    // attemptToLoadWeb returns false both when nothing is cached and when setup throws; the else
    // branch covers both by finishing.
    if(attemptToLoadWeb()) {
      try {
        int layoutId = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
        // An indeterminate, non-cancelable dialog whose content is swapped for the centred
        // progress layout; any failure here leaves mProgressDialog as it is and the flow goes on.
        mProgressDialog = ProgressDialog.show(this, null, null, true, false);
        mProgressDialog.setContentView(layoutId);
      } catch (Exception e) {
        // The progress dialog is optional; continue without it.
      }

      // Timeout in milliseconds from the "gdnt" setting, defaulting to 6000; "8000" gives 8
      // seconds, and an unparsable value falls back to 6000.
      String dashboardGdnTimeout = (String) bfgSettings.get("gdnt", "6000");
      int timeoutInterval;
      try {
        timeoutInterval = Integer.parseInt(dashboardGdnTimeout);
      } catch (NumberFormatException e) {
        timeoutInterval = Integer.parseInt("6000");
      }

      mTimer = new Timer();
      // The task reads the dialog field once and nulls it before dismissing, as cancelLoadingState
      // and onDestroy do, so a later path finds null and skips the dismiss.
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          bfgLog.debug(TAG, "Web GDN has timed out.");
          ProgressDialog progressDialog = mProgressDialog;
          if (progressDialog != null) {
            mProgressDialog = null;
            progressDialog.dismiss();
          }
          bfgReporting.sharedInstance().recordGDNNotShown();
          finish();
        }
      }, timeoutInterval);
    } else {
      bfgAppUtils.finishActivity(this);
    }
  }

  @SuppressLint("NewApi")
  public boolean attemptToLoadWeb() {
    try {
      // One client serves both views; its callbacks pass back the WebView, which lets this class
      // tell foreground from background.
      bfgWebViewClient theWebClient = new bfgWebViewClient(this);

      mWebView = new WebView(this);
      mWebView.setWebViewClient(theWebClient);
      mWebView.setVisibility(View.INVISIBLE);
      mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
      mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      // The foreground view loads from cache only, in line with the isCached checks below; the
      // background view keeps the default mode so it can fetch the live page.
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
      mWebView.getSettings().setJavaScriptEnabled(true);
      // Each bridge is given the view it is attached to, so a verification report names the view
      // that passed or failed.
      mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, this.mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
      // The static page is the base plus "static/", and the dynamic page is the base itself, both
      // with the same query string.
      mStaticGdnUrl = bfgWebGDNViewController.buildFullUrl(gdnBaseUrl() + "static/");
      mDynamicGdnUrl = bfgWebGDNViewController.buildFullUrl(gdnBaseUrl());

      // Order of preference: a cached dynamic page is shown alone; otherwise a cached static page
      // is shown while the dynamic page loads behind it; otherwise the screen gives up.
      if (isCached(mDynamicGdnUrl)) {
        bfgLog.debug(TAG, "Page is cached");
        mWebView.loadUrl(mDynamicGdnUrl);
        // The view is still INVISIBLE; createViews makes it visible only after the page passes
        // verification.
        setContentView(mWebView);
      } else {
        if (isCached(mStaticGdnUrl)) {
          bfgLog.debug(TAG, "We are using the static_gdn");
          mWebView.loadUrl(mStaticGdnUrl);
          RelativeLayout myLayout = new RelativeLayout(this);
          // Both views fill the parent and sit stacked in one RelativeLayout, with the background
          // view added second so it lies on top.
          ViewGroup.LayoutParams viewGroupParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewGroupParams.width, viewGroupParams.height);
          myLayout.addView(mWebView, layoutParams);
          //Setup to load BG webview
          mBackgroundWebView = new WebView(this);
          mBackgroundWebView.setWebViewClient(theWebClient);
          mBackgroundWebView.setVisibility(View.INVISIBLE);
          mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
          // Software layering is set on Honeycomb and later; older releases set the scroll bar
          // style instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
          } else {
            mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
          }
          mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
          mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, this.mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
          mBackgroundWebView.loadUrl(mDynamicGdnUrl);
          myLayout.addView(mBackgroundWebView, layoutParams);
          setContentView(myLayout);
        } else {
          bfgLog.debug(TAG, "Nothing is cached");
          // With neither page cached, this is reported as not shown and the activity finishes
          // before returning false.
          bfgReporting.sharedInstance().recordGDNNotShown();
          bfgAppUtils.finishActivity(this);
          return false;
        }
      }
      return true;
    } catch (Exception ex) {
      // Any setup exception is logged and reported as not shown; the false result makes
      // attemptToShowGdn finish the activity.
      bfgLog.e(TAG, "Could not set up the web views: " + ex);
      bfgReporting.sharedInstance().recordGDNNotShown();
      return false;
    }
  }

  /**
   * Requests the URL with only-if-cached, so the installed response cache answers from its store
   * or the request fails without going to the network. Reading the stream succeeds only on a hit.
   * FileNotFoundException and every other exception both count as not cached, and the connection
   * is disconnected in all cases.
   */
  private boolean isCached(String url) {
    bfgLog.debug(TAG, "isCached() called with: url = [" + url + "]");
    HttpURLConnection urlConnection = null;
    try {
      urlConnection = (HttpURLConnection) new URL(url).openConnection();
      urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
      urlConnection.setUseCaches(true);
      urlConnection.connect();
      urlConnection.getInputStream().close();
      return true;
    } catch (FileNotFoundException e) {
      bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      bfgLog.e(TAG, "isCached() Exception: " + e);
      return false;
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Runs once a page has passed verification. It highlights the continue button on a cold start
   * for ONETIME_SHOW_GDN and the resume button otherwise, then reveals the view and records which
   * page was shown.
   */
  protected void createViews(WebView webView) {
    bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");
    bfgLog.debug(TAG, "Injecting Javascript to select button.");
    if (bfgManager.sharedInstance().isColdStart(ONETIME_SHOW_GDN)) {
      webView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
      webView.loadUrl("javascript:$('#btn-continue').addClass('active');");
      webView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
    } else {
      webView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
      webView.loadUrl("javascript:$('#btn-resume').addClass('active');");
    }
    // mBackgroundWebView exists only on the static path, so this is false when the dynamic page
    // was shown directly.
    if (webView == mBackgroundWebView) {
      // The verified dynamic page replaces the static one: the foreground view is hidden and
      // stopped, and the dynamic show is recorded here.
      mWebView.setVisibility(View.GONE);
      mWebView.stopLoading();
      mWebView.removeAllViews();
      bfgReporting.sharedInstance().recordGDNDynamicShown();
    }
    webView.setVisibility(View.VISIBLE);
    // After a background swap the foreground view is GONE, so this block runs only when the
    // foreground view was the one just shown.
    if (mWebView.getVisibility() == View.VISIBLE) {
      String traceUrl = mWebView.getOriginalUrl();
      if (traceUrl != null) {
        // The static URL is matched ignoring case and the dynamic one exactly; a show is recorded
        // only when removeDuplicateActivity returns false.
        if (traceUrl.equalsIgnoreCase(mStaticGdnUrl)) {
          if (!bfgManager.removeDuplicateActivity(this)) {
            bfgReporting.sharedInstance().recordGDNStaticShown();
          }
          bfgLog.d(TAG, "BFG SDK - Showing static GDN.");
        } else if (traceUrl.equals(mDynamicGdnUrl)) {
          if (!bfgManager.removeDuplicateActivity(this)) {
            bfgReporting.sharedInstance().recordGDNDynamicShown();
          }
          bfgLog.d(TAG, "BFG SDK - Showing dynamic GDN.");
        }
      } else {
        bfgLog.d(TAG, "BFG SDK - Invalid GDN web view loaded");
      }
    }
  }

  @Override
  public void onDestroy() {
    // Dismisses the dialog, destroys each web view, cancels the timer, sends the continue message
    // when a top view controller exists, resumes the app and lifts placement suppression.
    super.onDestroy();
    ProgressDialog progressDialog = mProgressDialog;
    if (progressDialog != null) {
      mProgressDialog = null;
      progressDialog.dismiss();
    }
    if (mWebView != null) {
      mWebView.stopLoading();
      mWebView.removeAllViews();
      mWebView.destroy();
      mWebView = null;
    }
    if (mBackgroundWebView != null) {
      mBackgroundWebView.stopLoading();
      mBackgroundWebView.removeAllViews();
      mBackgroundWebView.destroy();
      mBackgroundWebView = null;
    }
    if (mCacheCheckWebView != null) {
      mCacheCheckWebView.stopLoading();
      mCacheCheckWebView.removeAllViews();
      mCacheCheckWebView.destroy();
      mCacheCheckWebView = null;
    }
    if (mTimer != null) {
      mTimer.purge();
      mTimer.cancel();
      mTimer = null;
    }
    bfgManager manager = bfgManager.sharedInstance();
    if (manager != null) {
      // The cast expects sharedInstance to return a bfgManagerInternal.
      if (manager.getTopMostViewController() != null) {
        ((bfgManagerInternal) manager).sendContinueMessage();
      }
    }
    bfgManager.resumeApp();
    bfgPlacements.sharedInstance().setSuppressPlacement(false);
  }

  /**
   * Timeout path: clears the loading state, reports the dashboard as not shown and finishes.
   */
  public void onTimerFinishedNotification() {
    bfgLog.debug(TAG, "WebView page load or verification timed out.");
    cancelLoadingState();
    bfgReporting.sharedInstance().recordGDNNotShown();
    bfgAppUtils.finishActivity(this);
  }

  /**
   * Nulls each field after releasing it, so repeat calls do nothing.
   */
  void cancelLoadingState() {
    if (mTimer != null) {
      mTimer.purge();
      mTimer.cancel();
      mTimer = null;
    }
    ProgressDialog progressDialog = mProgressDialog;
    if (progressDialog != null) {
      mProgressDialog = null;
      progressDialog.dismiss();
    }
  }

  @Override
  //called from bfgWebViewClient

  public void onPageLoadFinishedNotification(WebView webView) {
    // Make sure that the gdn-webview class is present in the HTML. The page
    // reports back through ReportPageValid() or ReportPageInvalid().
    bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");
    // Runs after every page load in either view. The page counts as valid when it has at least one
    // element with the gdn-webview class, and the script relies on JavaScript being enabled on
    // both views.
    webView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? "
        + NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageValid(): "
        + NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageInvalid()");
  }

  @Override
  public void onReceivedError(WebView webView) {
    // Load errors take the same path as other load failures.
    onPageLoadFailure(webView);
  }

  @Override
  public void onWebViewRequestsClose() {
    bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");
    bfgAppUtils.finishActivity(this);
  }

  void onPageLoadFailure(WebView webView) {
    bfgLog.debug(TAG, "Web view controller handling page load failure.");
    // A failure in the background view is ignored so that the static page stays on screen; a
    // failure in the foreground view finishes the activity.
    if (mBackgroundWebView != webView) {
      bfgAppUtils.finishActivity(this);
    }
  }

  void onInvalidPageLoaded(WebView webView) {
    bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");
    // Same rule as onPageLoadFailure: an invalid background page keeps the static page shown.
    if (mBackgroundWebView != webView) {
      bfgAppUtils.finishActivity(this);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // After the default back handling, all library activities are closed.
    bfgManager.closeAllActivities();
  }

  /**
   * Bridge calls arrive off the UI thread, so the work is posted to it. The timer is cancelled
   * first so it cannot finish the activity after a result has come in. On success the view is
   * revealed and the page's sdkReady function is called; on failure the invalid-page rule decides
   * whether to finish.
   */
  final void ReportPageVerification(final boolean result, final WebView reportedWebView) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        bfgLog.debug(TAG, "ReportPageVerification called. " + (result ? "(SUCCESS)" : "(FAILURE)"));
        cancelLoadingState();
        if (result) {
          createViews(reportedWebView);
          reportedWebView.loadUrl("javascript:sdkReady();");
        } else {
          onInvalidPageLoaded(reportedWebView);
        }
      }
    });
  }
}
