/*
 * Routes a WebView's HTTP and HTTPS loads through HttpURLConnection so the installed response
 * cache can serve and store them, and reports the status of two tracked GDN URLs. onPageFinished
 * counts finished loads: the first runs sdkReady and starts the static GDN URL, recording it in
 * shared static state, and the second runs sdkReady again. shouldInterceptRequest matches each URL
 * against that state for reporting.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgCacheWebViewClient extends WebViewClient {

    private static final String TAG = "bfgCacheWebViewClient";

    /**
     * Counts every finished page load on this client and is never reset here, so once it passes 2
     * onPageFinished only flushes the cache.
     */
    public int timesLoaded = 0;

    private static String sGdnStaticUrl = "";
    private static String sGdnDynamicUrl = "";

    public bfgCacheWebViewClient() {
        super();
    }

    public void setGDNStaticUrl(String url) { sGdnStaticUrl = url; }

    public void setGDNDynamicUrl(String url) {
        sGdnDynamicUrl = url;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");
        // Cancelling the handler stops the load rather than proceeding past the certificate error.
        if( handler != null){
            handler.cancel();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        timesLoaded++;
        // Write pending entries of the installed response cache
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        cache.flush();
        // The first finished load calls sdkReady in its case, the second reaches the call below;
        // later ones return here.
        switch(timesLoaded) {
            case 1:
                view.loadUrl("javascript:sdkReady();");

                // GDN URL Loading below, Base URL variables depending on GDN base url
                String gdnBaseUrl = bfgWebGDNViewController.gdnBaseUrl();
                String staticPingUrl = bfgWebGDNViewController.buildFullUrl(gdnBaseUrl + "static/");
                view.loadUrl(staticPingUrl);
                setGDNStaticUrl(staticPingUrl);

                return;
            case 2:
                break;
            default:
                return;
        }
        view.loadUrl("javascript:sdkReady();");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Other schemes such as javascript: return null, leaving the WebView to load them itself.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
        {
            return null;
        }

        // Without a default cache the WebView loads the URL normally.
        if (ResponseCache.getDefault() == null) {
            return null;
        }
        // First load the cached file only
        HttpURLConnection connection = null;
        String eTag = null;
        try {
            bfgLog.debug(TAG,"Reloading Cached Page " + url);
            connection = (HttpURLConnection)new URL(url).openConnection();
            // only-if-cached asks for the stored copy without going to the network; any failure is
            // only logged.
            connection.addRequestProperty("Cache-Control", "only-if-cached");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(true);
            eTag = connection.getHeaderField("Etag");
        } catch (Exception e) {
            bfgLog.debug(TAG,"Could not load Cached page " + e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The connection is kept open on success so the response stream stays readable
        boolean needsDisconnect = true;
        connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // The installed cache revalidates its copy itself and serves it on a 304; a request's
            // own If-None-Match would bypass it and hand the empty 304 to the WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(true);
            if (url.equalsIgnoreCase(sGdnStaticUrl)) bfgReporting.sharedInstance().setStaticInProgress();
            else if (url.equalsIgnoreCase(sGdnDynamicUrl)) bfgReporting.sharedInstance().setDynamicInProgress();
            // Reading the content type sends the request, so the later header and stream calls use
            // that response.
            String mimeType = connection.getContentType();
            try {
                if (url.equalsIgnoreCase(sGdnStaticUrl)) bfgReporting.sharedInstance().setGDNStaticResponseCode(connection.getResponseCode());
                else if (url.equalsIgnoreCase(sGdnDynamicUrl)) bfgReporting.sharedInstance().setGDNDynamicResponseCode(connection.getResponseCode());
            }catch(IOException ioe){}
            // Cleared before the stream is taken because the WebView reads it after this method
            // returns, so the finally block must not disconnect; the catch sets it back if
            // anything below throws.
            needsDisconnect = false;
            String encoding = "UTF-8";
            // Decompress gzip responses on API level 21 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                InputStream stream = connection.getInputStream();
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    stream = new BufferedInputStream(new GZIPInputStream(stream));
                }
                ///TODO we should read here and determine when the stream is empty so we can log reports
                return new WebResourceResponse(mimeType, encoding, stream);
            }
            // Below API 21 no gzip was requested, so the raw stream is handed over.
            return new WebResourceResponse(mimeType, encoding, connection.getInputStream());
        } catch (Exception e) {
            bfgLog.debug(TAG,"Could not load Cached page " + e);
            needsDisconnect = true;
        } finally {
            if (needsDisconnect && connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after an exception: the WebView gets an empty MIME type, empty encoding and
        // no data instead of loading the URL itself.
        return new WebResourceResponse("","",null);
    }
}
