/*
 * Routes a WebView's events to one OnWebClientInteraction listener and a per-call
 * bfgWebMessageHandler. Page finish, load errors and SSL errors go to the listener, while
 * navigated and failing URLs are first offered to the handler. For http and https requests made
 * while a default ResponseCache is installed, shouldInterceptRequest fetches the resource itself
 * through HttpURLConnection, so responses pass through that cache. onPageFinished then flushes the
 * installed HttpResponseCache. Every callback uses the listener without a null check, so it must
 * be set before the WebView loads anything.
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

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgWebViewClient extends WebViewClient
{

    public interface OnWebClientInteraction
    {
        void onWebViewRequestsClose();
        void onReceivedError(WebView view);
        void onPageLoadFinishedNotification(WebView view);
    }

    private static final String TAG = "bfgWebViewClient";

    private OnWebClientInteraction mListener;

    public bfgWebViewClient(OnWebClientInteraction listener) {
        mListener = listener;
    }

    public void setOnWebClientInteractionListener(OnWebClientInteraction listener) {
        mListener = listener;
    }

    @SuppressLint("NewApi")
    public void onPageFinished(WebView view, String url) {
        mListener.onPageLoadFinishedNotification(view);

        // HttpResponseCache exists from API 14 on; flushing writes out entries stored during this
        // page load so later loads can read them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }

        bfgLog.d(TAG, "Finished Loading Cached Page");

    }

     public void  onReceivedError (WebView view, int errorCode, String description, String failingUrl)
     {

         // A new handler is built for each error; if it returns true for the failing URL, the
         // failure is neither logged nor reported to the listener.
         bfgWebMessageHandler handler = new bfgWebMessageHandler(mListener);
         if( handler.handleMessage( failingUrl ) == true ) {
             return;
         }

         bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl );

         // Handle the error
         mListener.onReceivedError(view);
     }

     public void onReceivedSslError ( WebView view, SslErrorHandler handler, SslError error )
     {
         // Every SSL error ends the load in the same way, whatever its kind; the SslError details
         // are not logged.
         bfgLog.e(TAG, "Page Load Error.  Ssl Error" );

         // Cancel the load rather than proceed.
         if( handler != null )
         {
             handler.cancel();
         }

         // Handle the error
         mListener.onReceivedError(view);
     }


    /**
     * Returning true stops the WebView from loading the URL itself, so any URL the handler accepts
     * never navigates and all others load normally.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        bfgWebMessageHandler handler = new bfgWebMessageHandler(mListener);
        return handler.handleMessage( url );
    }


    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {

        // Only web URLs are fetched here, and only when some ResponseCache is installed; otherwise
        // null makes the WebView load the resource itself.
        if( (url.startsWith( "http://" ) || url.startsWith( "https://" )) && ResponseCache.getDefault() != null ) {
            HttpURLConnection urlConnection = null;
            // A failure disconnects it; on success the open connection backs the WebView's stream.
            boolean shouldDisconnect = true;

            try {
                URL requestedURL = new URL( url );
                urlConnection = (HttpURLConnection)requestedURL.openConnection();
                // Requests whose URL contains the bfgWebGDNViewController.gdnBaseUrl() string are
                // served only from the cache; a cache miss surfaces as the FileNotFoundException
                // caught below.
                if(url.contains(bfgWebGDNViewController.gdnBaseUrl())) {
                    urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
                }

                // Ask for the compressed response on Android 5+.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Setting Accept-Encoding by hand means HttpURLConnection no longer unzips the
                    // body itself, which is why the Lollipop branch below unwraps gzip.
                    urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                }
                // Lets this connection read from and store into the installed ResponseCache.
                urlConnection.setUseCaches( true );


                urlConnection.connect();
                String contentType = urlConnection.getContentType();
                // From here on the connection must stay open, because its input stream is handed
                // to the WebView, which reads it after this method returns.
                shouldDisconnect = false;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    InputStream inputStream;

                    String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

                    if( contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") )
                    {
                        inputStream = new BufferedInputStream( new GZIPInputStream(urlConnection.getInputStream()) );
                    }
                    else
                    {
                        inputStream = urlConnection.getInputStream();
                    }

                    // The charset is always passed as UTF-8, whatever the response's Content-Type
                    // says.
                    return new WebResourceResponse(contentType, "UTF-8", inputStream);
                }

                // Before Lollipop no Accept-Encoding was added, so the raw stream is passed on as
                // is.
                return new WebResourceResponse(contentType, "UTF-8", urlConnection.getInputStream());
            }
            catch( FileNotFoundException e )
            {
                // Reached on a cache miss for only-if-cached requests or when the server reports
                // the resource as missing; the method then returns null and the WebView fetches
                // the URL normally.
                bfgLog.debug( TAG, "Url not found or not in cache! URL: " + url );
                e.printStackTrace();
                shouldDisconnect = true;
            }
            catch( MalformedURLException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
                shouldDisconnect = true;
            }
            finally
            {
                // Closes the connection only on the failure paths, since the success paths return
                // with shouldDisconnect false.
                if( shouldDisconnect && urlConnection != null )
                {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

}
