/*
 * Fetches a game token from an identity web service with a Volley POST and stores it in
 * bfgSettings, together with an environment tag made of the user's language and the app version. A
 * stored token counts only while its tag equals the current environment, so a language or version
 * change forces a new request. initialize builds the single instance, opens the gateway that
 * getInstance waits on, and starts a request when no valid token is cached. A failed attempt is
 * retried after a delay up to MAX_RETRIES_ALLOWED times, after which queued listeners get an
 * error; success resets the count, flushes listeners and posts TOKEN_AVAILABLE_NOTIFICATION.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgGameTokenManager {
    public static final String TAG = "bfgGameTokenManager";

    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";
    public static final String TOKEN_AVAILABLE_NOTIFICATION = "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION";

    public interface TokenListener {
        void onCompletion(String token);
        void onError(Exception error);
    }

    /**
     * Milliseconds per attempt. The retry policy gives Volley zero retries of its own, so every
     * repeat goes through retryToken.
     */
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;
    /**
     * Milliseconds between attempts. With 10 retries, one refresh sends up to 11 requests, the
     * last at least 100 seconds after the first failure.
     */
    private static final int TOKEN_RETRY_DELAY = 10000;
    public static final int MAX_RETRIES_ALLOWED = 10;

    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgGameTokenManager sInstance;

    private boolean mInitialized = false;
    private RequestQueue mRequestQueue;
    private MockableStringRequest mActiveTokenRequest = null;
    private List<TokenListener> mTokenListeners = new ArrayList<>();
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sInstance != null) {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
            return;
        }

        sInstance = new bfgGameTokenManager();
        sInstance.mInitialized = true;
        sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        sInstance.mRequestQueue.start();

        NSNotificationCenter.AddObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        sGateway.open();

        // getCachedToken goes through getInstance, which waits on the gateway, so the gateway is
        // opened above this check.
        if (getCachedToken() != null) return;

        sInstance.requestToken();
    }

    private static bfgGameTokenManager getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * Uses the same class lock as flushTokenListeners, so no listener is added while the queue
     * drains. getInstance runs before the null check, so even a null listener waits for
     * initialize.
     */
    public static synchronized void waitForToken(TokenListener listener) {
        bfgGameTokenManager instance = getInstance();
        if (listener == null) {
            return;
        }
        if (getGameServiceId() == null) {
            listener.onError(new Exception("No game service identifier"));
            return;
        }
        // With no request in flight, a valid cached token is delivered at once. In this class the
        // tag is written only alongside a token, and only requestToken clears the token. A missing
        // token under a matching tag therefore means a refresh failed, and the caller gets an
        // error instead of a new request.
        if (instance.mActiveTokenRequest == null) {
            String token = getCachedToken();
            if (token != null) {
                listener.onCompletion(token);
                return;
            } else if (getEnvironmentMatch()) {
                listener.onError(new Exception("Token refresh failed"));
                return;
            }
            instance.requestToken();
        }
        instance.mTokenListeners.add(listener);
    }

    @Nullable
    public static String getGameServiceId() {
        return bfgSettings.getString("game_service_identifier", null);
    }

    private static String getTokenEnvironment() {
        // For language "en" and version "2.1" this gives "en_2.1".
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    private static boolean getEnvironmentMatch() {
        return getTokenEnvironment().equals(bfgSettings.getString("game_service_token_environment", null));
    }

    /**
     * Called by name on "bfg_app_resume"; it starts a request only when there is no valid token
     * and none in flight.
     */
    public void notificationAppResume(NSNotification note) {
        if (getCachedToken() == null && mActiveTokenRequest == null) {
            requestToken();
        }
    }

    @Nullable
    public static String getCachedToken() {
        if (!getInstance().mInitialized) return null;

        if (!getEnvironmentMatch()) return null;

        return bfgSettings.getString("game_service_token", null);
    }

    /**
     * Every queued listener gets either the token or an error, and the queue is emptied first, so a
     * listener that waits again is kept for the next request. It holds the lock waitForToken holds.
     */
    private void flushTokenListeners() {
        synchronized (bfgGameTokenManager.class) {
            String token = getCachedToken();
            List<TokenListener> listeners = new ArrayList<>(mTokenListeners);
            mTokenListeners.clear();
            for (TokenListener listener : listeners) {
                if (token == null) {
                    listener.onError(new Exception("Token refresh failed"));
                } else {
                    listener.onCompletion(token);
                }
            }
        }
    }

    private void requestToken() {
        // Cleared first, so getCachedToken returns null for the whole refresh, retries included.
        bfgSettings.set("game_service_token", null);

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // On a retry mActiveTokenRequest is still set, so the refreshing notification is posted
        // once per refresh, not once per attempt.
        if (mActiveTokenRequest == null && center != null) {
            center.postNotification(
                    NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null),
                    0
            );
        }
        final String serviceIdentifier = getGameServiceId();
        // Without a service identifier, queued listeners get an error at once and no retry is
        // scheduled.
        if (serviceIdentifier == null) {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            flushTokenListeners();
            return;
        }

        String store;
        // Every store name other than "amazon" is sent as "play".
        switch (bfgAppUtils.getAppStoreName()) {
            case "amazon":
                store = "amazon";
                break;

            default:
                store = "play";
        }

        final String locale = bfgUtils.userPreferredLanguage();
        final String versionName = bfgUtils.getAppVersionName();
        // Captured when the request is built; onResponse compares it with the current environment,
        // so a token fetched for an old language or version is never stored.
        final String environment = getTokenEnvironment();
        final String base = bfgSettings.getString("bfg_game_token_service", "https://platform-identity.telvator.com");

        final String url = base + "/identity/gameTokens";
        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!getTokenEnvironment().equals(environment)) {
                    retryToken();
                    return;
                }

                String token;
                try {
                    // getString throws JSONException when "token" is absent, so a missing key, bad
                    // JSON and an empty value all lead to retryToken.
                    token = new JSONObject(response).getString("token");
                    if (TextUtils.isEmpty(token)) {
                        bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                        retryToken();
                        return;
                    } else {
                        bfgSettings.set("game_service_token", token);
                        bfgSettings.set("game_service_token_environment", environment);
                        resetRetriesAvailable();
                    }
                } catch (JSONException e) {
                    retryToken();
                    return;
                }
                // Cleared before flushing, so a listener that calls waitForToken from its callback
                // sees no active request and gets the new token directly.
                mActiveTokenRequest = null;
                flushTokenListeners();
                NSNotificationCenter.defaultCenter().postNotification(
                        NSNotification.notificationWithName(TOKEN_AVAILABLE_NOTIFICATION, null),
                        0
                );
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                retryToken();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Six string fields, built from values captured when the request was created.
                Map<String, String> params = new HashMap<>();
                params.put("bundleExternalId", bfgUtils.getAppIdentifier());
                params.put("gameExternalId", serviceIdentifier);
                params.put("languageCode", locale);
                params.put("marketplace", store);
                params.put("version", versionName);
                params.put("platform", "android");

                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0));
        mActiveTokenRequest.setShouldCache(false);

        // A request that MockVolley says should be mocked is not queued here.
        if (!MockVolley.getInstance().responseShouldBeMocked(mActiveTokenRequest)) {
            mRequestQueue.add(mActiveTokenRequest);
        }
    }

    private void retryToken() {
        if (mRetriesAvailable > 0) {
            mRetriesAvailable--;
            // new Handler() binds to the calling thread's looper, and Volley delivers responses on
            // the main thread, so the retry runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        } else {
            // The counter stays at zero here, so a later refresh from resume or waitForToken gets
            // a single attempt until one succeeds and resets it.
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    private void resetRetriesAvailable() {
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }

    private bfgGameTokenManager() { }
}
