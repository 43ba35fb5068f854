/*
 * Holds the game-drawn cross-sell buttons and hands them out in rotation. initialize() subscribes
 * to setting changes and starts the config download. The response builds a fresh button list,
 * starts caching each placement's interstitial and downloading its image, and then replaces
 * mButtons and resets the rotation. Callbacks from bfgInterstitialManager set each button's
 * readiness later, so a button becomes eligible only once its interstitial, its image and its
 * white-list flag are all in place. The methods that read or replace mButtons and mNextButtonIndex
 * synchronize on the instance.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsConfigParam;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The cross-sell buttons offered to the game, in turn. They come from the cross-sell button
 * config, which has the corner button config's shape: {placements:[{placementName,
 * ccsButton:{imageSourceURL, animation:{type, frequency}}}]}. Each button's interstitial is cached
 * through bfgInterstitialManager and its image downloaded to a file; a button whose interstitial
 * cannot be cached becomes obsolete. The white-list flags follow the "whiteList" setting. A config
 * download that fails offline is tried again when the connection comes back.
 */
public class CsbList
{
    private static final String TAG = CsbList.class.getSimpleName();
    /**
     * downloadConfig appends the game's id, derived from its package name, to this base.
     */
    private static final String CSB_CONFIG_BASE_URL = "https://api.crosssell.example/crosssellbutton/v1/games";

    /**
     * Replaced as a whole by onConfigLoaded, never edited in place.
     */
    private List<CsbButton> mButtons = new ArrayList<>();
    /**
     * Where the next search starts. It is reset to 0 with each new list and kept below the list
     * size by the modulo.
     */
    private int mNextButtonIndex = 0;

    void initialize()
    {
        // Observers are called by method name, so onSettingChanged and onConnectivityChanged must stay public.
        NSNotificationCenter.defaultCenter().addObserver(this, "onSettingChanged", bfgSettings.NOTIFICATION_BFGSETTING_CHANGED, null);
        // Only a successful download fills the list; until then getNextPlacementButton returns
        // null.
        downloadConfig();
    }

    /**
     * The next button, after the last one handed out, that is white-listed and has both its
     * interstitial and its image; null when there is none.
     */
    synchronized CsbButton getNextPlacementButton()
    {
        // Visits each button at most once, starting at mNextButtonIndex, and advances the index
        // past every button it checks, including skipped ones. For example, with 3 buttons and
        // index 1, if button 1 is not ready and button 2 is, button 2 is returned and the index
        // becomes 0. On an empty list the loop never runs, so there is no modulo by zero.
        for (int i = 0; i < mButtons.size(); i++)
        {
            CsbButton button = mButtons.get(mNextButtonIndex);
            mNextButtonIndex = (mNextButtonIndex + 1) % mButtons.size();

            if (button.isInWhiteList && button.hasCachedPlacement && button.getCachedImageUri() != null)
            {
                // The handed-out button starts unclicked; CsbReporting.reportButtonClicked sets
                // the flag.
                button.wasClicked = false;
                return button;
            }
        }
        return null;
    }

    /**
     * Lets each button report "shown" again at locations it was already reported at.
     */
    synchronized void resetPreviouslyReportedLocations()
    {
        for (CsbButton button : mButtons)
            button.resetReportedLocations();
    }

    public void onSettingChanged(NSNotification notification)
    {
        // The userInfo "key" names the changed setting, and only the white-list setting triggers a
        // refresh.
        Hashtable userInfo = (Hashtable) notification.getObject();
        if (bfgSettings.BFG_SETTING_WHITE_LIST.equals(userInfo.get("key")))
            updateWhiteListFlags();
    }

    public void onConnectivityChanged(NSNotification notification)
    {
        if (bfgConnectivity.networkIsAvailable())
        {
            // Unsubscribes before retrying, so one reconnect causes one download; a retry that
            // fails offline subscribes again.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            downloadConfig();
        }
    }

    private void downloadConfig()
    {
        Context context = bfgManager.getBaseContext();
        // Locale.US keeps the lowercasing independent of the device locale, e.g.
        // "com.Example.Game" always becomes "com-example-game".
        String game = context.getPackageName().replace('.', '-').toLowerCase(Locale.US);
        String url = String.format(Locale.US, "%s/%s", CSB_CONFIG_BASE_URL, game);

        bfgVolley.getInstance(context).addToRequestQueue(new MockableJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onConfigLoaded(new bfgCcsConfigParam(response));
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        bfgLog.w(TAG, "Unable to load the cross-sell button config - " + error.getMessage());
                        // Retries only when the failure happened without a network; errors while
                        // online are just logged.
                        if (!bfgConnectivity.networkIsAvailable())
                            NSNotificationCenter.defaultCenter().addObserver(CsbList.this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
                    }
                }));
    }

    private synchronized void onConfigLoaded(bfgCcsConfigParam config)
    {
        // An invalid config leaves the current buttons and rotation untouched.
        if (!config.isValid())
        {
            bfgLog.e(TAG, "Cross-sell button config has no valid placements");
            return;
        }

        List<CsbButton> buttons = new ArrayList<>();
        for (bfgCcsPlacementParam placementParam : config.getPlacements())
        {
            final CsbButton button = new CsbButton(placementParam);
            buttons.add(button);

            // Asynchronous: success stores the channel source id used by reporting and marks the
            // button cached; failure marks it obsolete. These flags change after this method
            // returns.
            bfgInterstitialManager.cachePlacement(placementParam.getPlacementName(), new bfgInterstitialManager.CacheListener()
            {
                @Override
                public void onCompletion(String placementName, String channelSourceId)
                {
                    button.getPlacementParam().setChannelSourceId(channelSourceId);
                    button.hasCachedPlacement = true;
                }

                @Override
                public void onError(String placementName, Exception error)
                {
                    bfgLog.w(TAG, "No interstitial for cross-sell button " + placementName);
                    button.hasCachedPlacement = false;
                    button.isObsolete = true;
                }
            });

            // Independent of the interstitial. On failure the image URI stays null, so the button
            // is never handed out.
            bfgInterstitialManager.downloadImage(placementParam.getCcsButtonParam().getImageSourceUrl(), new bfgInterstitialManager.DownloadListener()
            {
                @Override
                public void onDownloaded(File file)
                {
                    button.setCachedImageFile(file);
                }

                @Override
                public void onError(Exception error)
                {
                    bfgLog.w(TAG, "Unable to download the image of cross-sell button " + button.getPlacementName(), error);
                }
            });
        }

        // Published only after every request has started; the index is reset because positions in
        // the old list do not carry over.
        mButtons = buttons;
        mNextButtonIndex = 0;
        // Sets the flags for the new buttons now; later changes arrive through onSettingChanged.
        updateWhiteListFlags();
    }

    private synchronized void updateWhiteListFlags()
    {
        for (CsbButton button : mButtons)
            button.isInWhiteList = WhiteListManager.isInWhiteList(button.getPlacementName());
    }
}
