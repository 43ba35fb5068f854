/*
 * A Volley request that expects a JSON array body, used both for real network responses and by
 * MockVolley, which hands a prepared NetworkResponse to mockResponse. parseNetworkResponse turns
 * the body into a JSONArray and takes cache headers from the response, returning an error Response
 * for a null or unparsable response. mockResponse delivers the result only when the status is 2xx
 * and parsing succeeded.
 */
package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprRequest extends JsonArrayRequest implements MockVolley.MockResponse {
    private static final String TAG = bfgGdprRequest.class.getSimpleName();

    public bfgGdprRequest(@NonNull String url, @Nullable Response.Listener<JSONArray> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(@Nullable NetworkResponse response) {
        try {
            if (response != null) {
                // new String(byte[]) decodes with the platform default charset, not one named in
                // the response headers.
                String jsonString = new String(response.data);
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to create valid JSONArray from server response.");
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to mock GDPR response - " + e.getMessage());
        }

        // return an error response rather than null
        return Response.error(new VolleyError(new NetworkResponse(new byte[0])));
    }

    @Override
    public void mockResponse(@NonNull NetworkResponse passedInResp) {
        Response<JSONArray> resp = parseNetworkResponse(passedInResp);

        // Both checks are needed: a 2xx status with a bad body fails, and so does a 404 with a
        // valid JSON array; either way the error wraps the passed-in response.
        if (passedInResp.statusCode >= 200 && passedInResp.statusCode < 300 && resp.isSuccess()) {
            deliverResponse(resp.result);
        } else {
            deliverError(new VolleyError(passedInResp));
        }
    }
}
