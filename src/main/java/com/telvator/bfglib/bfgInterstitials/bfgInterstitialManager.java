/*
 * Caches and shows interstitials per placement through a single instance whose state lives on the
 * UI thread. Public entry points post to that thread. Caching runs a JSON request, then an image
 * download, and the shared result fans out to every listener waiting on that placement. Show
 * requests queue in insertion order in mWaitingPlacements. presentNextWaiting takes the head only
 * when nothing is presenting, the app is resumed and placements aren't suppressed. An uncached
 * head is sent to caching and re-queued when its load ends. The activity's shown, clicked,
 * dismissed and failed calls update the presenting state and start the next placement.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that caches each placement's interstitial and shows it in bfgInterstitialActivity.
 *
 * Caching a placement asks the interstitial server for its description,
 * {channelSourceId, imageSourceURL, clickURL}, and downloads the image into a file. Showing waits
 * while another interstitial is up, while the app is paused and while placements are suppressed;
 * a suppressed placement is deferred to bfgPlacementsInternal, which logs it again once the
 * suppression ends. As a placement provider it also shows the placements the game logs, when the
 * white list names them.
 *
 * All state is kept on the UI thread; listeners are called there.
 */
public class bfgInterstitialManager implements bfgPlacementsInternal.PlacementProvider
{
    /**
     * Called on the UI thread once per cachePlacement call, when the shared load for that
     * placement ends.
     */
    public interface CacheListener
    {
        void onCompletion(String placementName, String channelSourceId);
        void onError(String placementName, Exception error);
    }

    /**
     * Placements queued from logPlacement carry a null listener, so every call site checks for
     * null first.
     */
    public interface PlacementListener
    {
        void onShown(String placementName, String channelSourceId);
        void onClicked(String placementName, String channelSourceId);
        void onDismissed(String placementName, String channelSourceId);
        void onError(String placementName, Exception e);
    }

    public interface DownloadListener
    {
        void onDownloaded(File file);
        void onError(Exception error);
    }

    /**
     * Intent extras keys read back by bfgInterstitialActivity.
     */
    static final String EXTRA_PLACEMENT_NAME = "bfgInterstitialPlacementName";
    static final String EXTRA_IMAGE_PATH = "bfgInterstitialImagePath";
    static final String EXTRA_CLICK_URL = "bfgInterstitialClickUrl";

    private static final String BFG_INTERSTITIAL_BASE_URL = "https://api.crosssell.example/interstitials/v1/games";
    private static final String IMAGE_CACHE_DIR = "bfg_interstitials";

    /**
     * Entries reach mCachedPlacements only from a finished download, so their imageFile is set;
     * channelSourceId and clickUrl are null when the response lacks them.
     */
    private static class Interstitial
    {
        String channelSourceId;
        String clickUrl;
        File imageFile;
    }

    private static final String TAG = bfgInterstitialManager.class.getSimpleName();
    // Built when the class loads; the constructor registers the manager as a placement provider.
    private static final bfgInterstitialManager sInstance = new bfgInterstitialManager();

    /**
     * Set by initialize and only reported to the placement registry through isEnabled; no method
     * here checks it.
     */
    private boolean mIsEnabled = false;
    /**
     * Gates presentNextWaiting; onResume sets it and then drains the queue.
     */
    private boolean mIsResumed = false;
    /**
     * Entries are removed only when the activity cannot read the image.
     */
    private final Map<String, Interstitial> mCachedPlacements = new HashMap<>();
    // Placements being cached, with the listeners waiting for them.
    private final Map<String, List<CacheListener>> mLoadingPlacements = new HashMap<>();
    // Placements waiting to be shown, in request order; a logged placement has no listener.
    private final LinkedHashMap<String, PlacementListener> mWaitingPlacements = new LinkedHashMap<>();
    /**
     * Non-null from present until the activity reports a dismissal or failure; isPresenting relies
     * on it.
     */
    private String mPresentingPlacement;
    private PlacementListener mPresentingListener;

    private bfgInterstitialManager()
    {
        bfgPlacementsInternal.registerProvider(this);
    }

    public static bfgInterstitialManager getInstance()
    {
        return sInstance;
    }

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sInstance.mIsEnabled = true;
        bfgLog.debug(TAG, "STARTUP: initialize completed");
    }

    /**
     * Fetches the placement's interstitial and its image. Listeners of a placement already being
     * cached wait for that same load.
     */
    public static void cachePlacement(final String placementName, final CacheListener listener)
    {
        // Posting to the UI thread keeps every map touched from a single thread.
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sInstance.cache(placementName, listener);
            }
        });
    }

    /**
     * Shows the placement's interstitial, caching it first when needed.
     */
    public static void showPlacement(final String placementName, final PlacementListener listener)
    {
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Queues the request and drains it, so nothing is shown while another interstitial
                // is up or the app is paused.
                sInstance.waitToPresent(placementName, listener);
            }
        });
    }

    /**
     * Downloads an image into the interstitial cache directory, named after its URL. An image
     * already there is not downloaded again and is passed on at once. Call on the UI thread; the
     * listener is called there.
     */
    public static void downloadImage(final String url, final DownloadListener listener)
    {
        File cacheDir = new File(bfgManager.getBaseContext().getCacheDir(), IMAGE_CACHE_DIR);
        // Integer.toHexString treats the hash as unsigned, so a hash of 255 names the file ff and
        // a hash of -1 names it ffffffff.
        final File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
        // Here the listener is called synchronously, before downloadImage returns.
        if (file.exists())
        {
            listener.onDownloaded(file);
            return;
        }

        cacheDir.mkdirs();
        bfgUtils.runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                Exception error = null;
                // One part file per download thread, so two downloads of one URL do not write into one file.
                File partFile = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
                try
                {
                    URLConnection connection = new URL(url).openConnection();
                    // Any status but 200 fails the download; for non-HTTP connections the status
                    // check is skipped.
                    if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);

                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partFile);
                    try
                    {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1)
                            out.write(buffer, 0, count);
                    }
                    finally
                    {
                        out.close();
                        in.close();
                    }

                    // The final name appears only for a completely written image, which the
                    // exists() checks here and in present rely on.
                    if (!partFile.renameTo(file))
                        throw new IOException("Unable to store " + file);
                }
                catch (IOException e)
                {
                    // Removes whatever part of the file was written before the error.
                    partFile.delete();
                    error = e;
                }

                final Exception downloadError = error;
                // The outcome is posted back so the listener runs on the UI thread like the rest
                // of the state.
                bfgUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (downloadError == null)
                            listener.onDownloaded(file);
                        else
                            listener.onError(downloadError);
                    }
                });
            }
        });
    }

    /**
     * GET of a JSON object from the interstitial server, at BASE/<package, '.' as '-'>/<path>.
     */
    static void requestJson(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        Context context = bfgManager.getBaseContext();
        // For example, a package com.Example.Game becomes com-example-game.
        String game = context.getPackageName().replace('.', '-').toLowerCase(Locale.US);
        // With path "whitelist" the result is the base URL, then /com-example-game/whitelist.
        String url = String.format(Locale.US, "%s/%s/%s", BFG_INTERSTITIAL_BASE_URL, game, path);

        bfgVolley.getInstance(context).addToRequestQueue(new MockableJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    // PlacementProvider

    @Override
    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    @Override
    public boolean isPresenting()
    {
        return mPresentingPlacement != null;
    }

    @Override
    public void onResume(Activity resumingActivity)
    {
        // Order matters: the app is marked resumed before the queue is drained, or
        // presentNextWaiting would return at once.
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mIsResumed = true;
                WhiteListManager.refreshIfStale();
                presentNextWaiting();
            }
        });
    }

    @Override
    public void onPause()
    {
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mIsResumed = false;
            }
        });
    }

    /**
     * A placement logged by the game is shown only when white-listed. A placement deferred while
     * suppressed comes back here, with its listener still waiting.
     */
    @Override
    public void logPlacement(final String placement)
    {
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A deferred placement is still queued, so it skips the white list check and keeps
                // its listener.
                if (!mWaitingPlacements.containsKey(placement))
                {
                    if (!WhiteListManager.isInWhiteList(placement))
                    {
                        bfgLog.debug(TAG, "No interstitial for placement " + placement + " - not in white list");
                        return;
                    }
                    // Queued with no listener, so only the log hears about its outcome.
                    mWaitingPlacements.put(placement, null);
                }
                presentNextWaiting();
            }
        });
    }

    // Called by bfgInterstitialActivity

    void onInterstitialShown(String placementName)
    {
        // The presenting placement was found in the cache when present ran, so the lookup has an
        // entry.
        if (placementName.equals(mPresentingPlacement) && mPresentingListener != null)
            mPresentingListener.onShown(placementName, mCachedPlacements.get(placementName).channelSourceId);
    }

    void onInterstitialClicked(String placementName)
    {
        if (placementName.equals(mPresentingPlacement) && mPresentingListener != null)
            mPresentingListener.onClicked(placementName, mCachedPlacements.get(placementName).channelSourceId);
    }

    void onInterstitialDismissed(String placementName)
    {
        // A dismissal for any placement other than the presenting one is ignored.
        if (!placementName.equals(mPresentingPlacement))
            return;

        // The presenting state is cleared before the listener runs and before presentNextWaiting,
        // which would otherwise stop at isPresenting.
        PlacementListener listener = mPresentingListener;
        mPresentingPlacement = null;
        mPresentingListener = null;
        if (listener != null)
            listener.onDismissed(placementName, mCachedPlacements.get(placementName).channelSourceId);

        presentNextWaiting();
    }

    void onInterstitialFailed(String placementName, Exception error)
    {
        if (!placementName.equals(mPresentingPlacement))
            return;

        PlacementListener listener = mPresentingListener;
        mPresentingPlacement = null;
        mPresentingListener = null;
        // The image could not be read: drop it so the next show fetches it again.
        mCachedPlacements.remove(placementName).imageFile.delete();
        reportError(placementName, listener, error);

        presentNextWaiting();
    }

    // Caching

    private void cache(final String placementName, CacheListener listener)
    {
        // A load already running for this placement just gains another listener, so one request
        // serves them all.
        List<CacheListener> listeners = mLoadingPlacements.get(placementName);
        if (listeners != null)
        {
            listeners.add(listener);
            return;
        }

        listeners = new ArrayList<>();
        listeners.add(listener);
        mLoadingPlacements.put(placementName, listeners);

        bfgLog.debug(TAG, "Caching interstitial for placement " + placementName);
        // Uri.encode escapes the name, so "level end" is requested as placements/level%20end.
        requestJson("placements/" + Uri.encode(placementName),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onPlacementResponse(placementName, response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        onCacheFinished(placementName, null, error);
                    }
                });
    }

    private void onPlacementResponse(final String placementName, JSONObject response)
    {
        // The null fallback makes a missing field null, and isEmpty covers both missing and empty.
        String imageUrl = response.optString("imageSourceURL", null);
        if (TextUtils.isEmpty(imageUrl))
        {
            onCacheFinished(placementName, null, new JSONException("No imageSourceURL for placement " + placementName));
            return;
        }

        final Interstitial interstitial = new Interstitial();
        interstitial.channelSourceId = response.optString("channelSourceId", null);
        interstitial.clickUrl = response.optString("clickURL", null);

        downloadImage(imageUrl, new DownloadListener()
        {
            @Override
            public void onDownloaded(File file)
            {
                interstitial.imageFile = file;
                onCacheFinished(placementName, interstitial, null);
            }

            @Override
            public void onError(Exception error)
            {
                onCacheFinished(placementName, null, error);
            }
        });
    }

    /**
     * Exactly one of interstitial and error is non-null on each call path.
     */
    private void onCacheFinished(String placementName, Interstitial interstitial, Exception error)
    {
        if (interstitial != null)
        {
            bfgLog.debug(TAG, "Interstitial cached for placement " + placementName);
            mCachedPlacements.put(placementName, interstitial);
        }
        else
        {
            bfgLog.w(TAG, "Unable to cache interstitial for placement " + placementName + " - " + error.getMessage());
        }

        // The entry is removed before the listeners run, so a listener that caches the same
        // placement starts a new load.
        for (CacheListener listener : mLoadingPlacements.remove(placementName))
        {
            if (interstitial != null)
                listener.onCompletion(placementName, interstitial.channelSourceId);
            else
                listener.onError(placementName, error);
        }
    }

    // Presenting

    private void waitToPresent(String placementName, PlacementListener listener)
    {
        // Re-putting a waiting key keeps its place in the LinkedHashMap but replaces its listener,
        // so the earlier listener is never called.
        mWaitingPlacements.put(placementName, listener);
        presentNextWaiting();
    }

    /**
     * Presents the first waiting placement unless something holds the placements back.
     */
    private void presentNextWaiting()
    {
        if (mWaitingPlacements.isEmpty() || isPresenting() || !mIsResumed)
            return; // presentNextWaiting runs again on dismissal and on resume

        // Every waiting placement is handed over and stays queued; when bfgPlacementsInternal logs
        // it again, logPlacement finds it waiting.
        if (bfgPlacementsInternal.placementsAreSuppressed())
        {
            bfgLog.debug(TAG, "Placements are suppressed - deferring " + mWaitingPlacements.keySet());
            for (String placementName : mWaitingPlacements.keySet())
                bfgPlacementsInternal.deferPlacement(placementName, this);
            return;
        }

        // The head is the earliest-queued placement, which is taken off the queue before it is
        // presented.
        Iterator<Map.Entry<String, PlacementListener>> iter = mWaitingPlacements.entrySet().iterator();
        Map.Entry<String, PlacementListener> next = iter.next();
        iter.remove();
        present(next.getKey(), next.getValue());
    }

    private void present(final String placementName, final PlacementListener listener)
    {
        Interstitial interstitial = mCachedPlacements.get(placementName);
        // The image file may have been removed from the cache directory since caching, so it is
        // fetched again.
        if (interstitial == null || !interstitial.imageFile.exists())
        {
            // Cached first, then it waits for its turn again.
            cache(placementName, new CacheListener()
            {
                @Override
                public void onCompletion(String placementName, String channelSourceId)
                {
                    waitToPresent(placementName, listener);
                }

                @Override
                public void onError(String placementName, Exception error)
                {
                    reportError(placementName, listener, error);
                }
            });
            // While this placement loads, the next waiting one gets its turn; on success this one
            // rejoins the end of the queue.
            presentNextWaiting();
            return;
        }

        // Without a top activity the error is reported; the rest of the queue waits for the next
        // resume, dismissal or show request.
        if (bfgManager.sharedInstance().getTopMostViewController() == null)
        {
            reportError(placementName, listener, new IllegalStateException("No activity to show the interstitial over"));
            return;
        }

        bfgLog.debug(TAG, "Showing interstitial for placement " + placementName);
        // Set before the activity starts, so any show request arriving meanwhile stays queued.
        mPresentingPlacement = placementName;
        mPresentingListener = listener;

        Bundle extras = new Bundle();
        extras.putString(EXTRA_PLACEMENT_NAME, placementName);
        extras.putString(EXTRA_IMAGE_PATH, interstitial.imageFile.getPath());
        extras.putString(EXTRA_CLICK_URL, interstitial.clickUrl);
        bfgManager.sharedInstance().showView(bfgInterstitialActivity.class, extras);
    }

    /**
     * A null listener means a logged placement, so the error is only logged.
     */
    private void reportError(String placementName, PlacementListener listener, Exception error)
    {
        bfgLog.w(TAG, "Unable to show interstitial for placement " + placementName + " - " + error.getMessage());
        if (listener != null)
            listener.onError(placementName, error);
    }
}
