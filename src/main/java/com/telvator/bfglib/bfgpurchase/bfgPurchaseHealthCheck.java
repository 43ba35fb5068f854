/*
 * Checks that the purchase backend is reachable and returns a valid, seed-bound answer.
 * sendHealthCheckRequest puts a random client seed in the URL and sends it through Volley. The
 * response's JSON "result" field is Base64-decoded, decrypted with bfgCrypto and parsed as
 * "seed:epoch". A matching seed stores the epoch text for getEpochTime and posts
 * NOTIFICATION_HEALTH_CHECK_SUCCEEDED with it. Every failure along the way posts
 * NOTIFICATION_HEALTH_CHECK_FAILED, except when no parent activity exists, in which case nothing
 * is sent or posted.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONObject;

public class bfgPurchaseHealthCheck {

    private static final String TAG = "bfgPurchaseHealthCheck";
    private static bfgPurchaseHealthCheck sInstance = null;
    /**
     * The -1 sentinel means no seed yet. Being static, the seed is created once and then reused by
     * every later request in the process.
     */
    private static int mClientSeed = -1;
    private String mResponseData = null;
    /**
     * Static and only replaced when a seed matches, so it holds the last successful epoch text
     * until another match arrives.
     */
    private static String mEpochTime = "";

    private bfgPurchaseHealthCheck() {
        //prevent initialization
    }

    public static final String NOTIFICATION_HEALTH_CHECK_FAILED = "NOTIFICATION_HEALTH_CHECK_FAILED";
    public static final String NOTIFICATION_HEALTH_CHECK_SUCCEEDED = "NOTIFICATION_HEALTH_CHECK_SUCCEEDED";

    @NonNull
    public synchronized static bfgPurchaseHealthCheck sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchaseHealthCheck();
        }
        return sInstance;
    }

    private void generateClientSeed () {

        if (mClientSeed == -1) {
            // Math.random() lies in [0,1). Times 1000 and rounded gives 0 to 1000, and the +1
            // keeps the seed in 1 to 1001, never -1. For example, 0.4567 gives 456.7, rounds to
            // 457, and becomes seed 458.
            mClientSeed = (int) (Math.round(Math.random() * 1000) + 1);
        }
    }

    public void sendHealthCheckRequest() {

        generateClientSeed();
        bfgLog.debug(TAG, "Generated the Client Seed: " + mClientSeed);

        // The same seed goes into the URL and is checked again in parseResponse, so it must not
        // change between sending and receiving.
        MockableStringRequest stringRequest = new MockableStringRequest(createHealthCheckURL(mClientSeed),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(@NonNull String response) {
                        JSONObject jsonObj = null;
                        try {
                            final String RESULT = "result";
                            jsonObj = new JSONObject(response);
                            // The cast expects "result" to hold a string. A missing key or a value
                            // of another type throws here and is handled as a failed health check.
                            mResponseData = (String) jsonObj.get(RESULT);
                        } catch (Exception e) {
                            bfgLog.e(TAG, "Error creating JSON object from response" + response);
                            if ( NSNotificationCenter.defaultCenter() != null ) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        }
                        byte[] byteData;
                        try {
                            // A null result raises NullPointerException rather than
                            // IllegalArgumentException, so both are caught and each posts a
                            // failure.
                            byteData = android.util.Base64.decode(mResponseData,android.util.Base64.DEFAULT);
                        } catch (IllegalArgumentException e) {
                            bfgLog.w(TAG,"illegal argument in response: "+ mResponseData);
                            if ( NSNotificationCenter.defaultCenter() != null ) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        } catch (NullPointerException e) {
                            bfgLog.w(TAG,"null response.");
                            if ( NSNotificationCenter.defaultCenter() != null ) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        }

                        String responseData = null;
                        bfgCrypto crypto = new bfgCrypto();
                        // The decryption password comes from genHealthCheck, built from
                        // bfgConsts.CONST_BYTE_KEY passed three times, and is turned into a char
                        // array for decryptData.
                        char[] password = new String(crypto.genHealthCheck(
                                bfgConsts.CONST_BYTE_KEY,
                                bfgConsts.CONST_BYTE_KEY,
                                bfgConsts.CONST_BYTE_KEY)).toCharArray();

                        // A null return here, or a failed UTF-8 conversion, leaves responseData
                        // null, and the empty-text check below turns that into a failure
                        // notification.
                        byte[] decryptedData = bfgCrypto.decryptData(byteData,password);

                        if (decryptedData == null) {
                            bfgLog.d(TAG, "bfgCrypto.decryptData returned NULL data.");

                        } else {
                            try {
                                responseData = new String(decryptedData, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                bfgLog.debug(TAG, "response failed to parse with error: " + e);
                            }
                        }

                        // Only non-empty decrypted text reaches parseResponse; null or empty text
                        // posts failure right here.
                        if(!TextUtils.isEmpty(responseData)) {
                            parseResponse(responseData);
                        } else {
                            //fail
                            if ( NSNotificationCenter.defaultCenter() != null ) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(@NonNull VolleyError error) {
                        // A network error or the 3000 ms timeout both arrive here. No retry is
                        // attempted, because the retry policy allows zero retries.
                        if ( NSNotificationCenter.defaultCenter() != null ) {
                            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                        }
                        bfgLog.debug(TAG,"connection didFailWithError: " + error.toString());
                    }
                });

        // Arguments: a 3000 ms socket timeout, 0 retries, and the Volley default backoff
        // multiplier.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(3000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // The request is built before this check, but without a parent activity there is no
        // context for the Volley queue, so it is dropped and nothing is posted.
        Activity parentActivity = bfgManager.getParentViewController();
        if (parentActivity == null) {
            bfgLog.e(TAG, "Unable to send health check request. Parent activity cannot be null.");
            return;
        }
        bfgVolley.getInstance(parentActivity.getApplicationContext()).addToRequestQueue(stringRequest);
    }

    public String getEpochTime() {
        return mEpochTime;
    }


    // Expected response format: "<client seed>:<epoch time>"
    private void parseResponse(String responseData) {
        boolean isBDCMatched = false;

        // Example: with seed 458, text "458:12345" splits to ["458","12345"], the seed matches,
        // and mEpochTime becomes "12345". Text without a colon yields one element and fails.
        String[] sArray = responseData.split(":");
        if (sArray.length > 1 && mClientSeed == Integer.parseInt(sArray[0])) {
            mEpochTime = sArray[1];
            isBDCMatched = true;
        } else {
            bfgLog.debug(TAG, "Health check failed");
        }

        if(NSNotificationCenter.defaultCenter() != null) {
            if (isBDCMatched) {
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_SUCCEEDED, mEpochTime), 0);
            } else {
                // The failure notification carries the current mEpochTime, which still holds the
                // value from any earlier success.
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED, mEpochTime), 0);
            }
        }
    }

    private String createHealthCheckURL(int seed) {
        // The path segments are the store name, app identifier, library version as eight lowercase
        // hex digits (255 would become 000000ff), OS release, and the seed.
        return "https://mobile.publisher.example"
                + "/purchase"
                + "/serviceCheck/v1/"
                + bfgAppUtils.getAppStoreName() + "/"
                + bfgUtils.getAppIdentifier() + "/"
                + String.format(Locale.US,"%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT) + "/"
                + Build.VERSION.RELEASE+ "/"
                + seed;
    }
}
