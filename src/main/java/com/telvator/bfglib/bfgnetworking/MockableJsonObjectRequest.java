/*
 * Works like the array variant but yields a JSONObject: a mocked response is parsed and delivered
 * as if it came from the network.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class MockableJsonObjectRequest extends JsonObjectRequest implements MockVolley.MockResponse {

  public MockableJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject>
          listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
  }

  /**
   * Without a method argument, Volley's JsonObjectRequest uses POST when jsonRequest is non-null
   * and GET when it is null.
   */
  public MockableJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
    super(url, jsonRequest, listener, errorListener);
  }

  /**
   * Delivers a mocked network response as a result or as an error.
   */
  @Override
  public void mockResponse(@NonNull NetworkResponse r) {

    if (r.statusCode >= 200 && r.statusCode < 300) {
      Response response = parseNetworkResponse(r);
      if (response.isSuccess()) {
        deliverResponse((JSONObject)response.result);
      }
      else {
        deliverError(response.error);
      }
    }
    else {
      // A code outside 200–299, for example 404, skips parsing; the error wraps the response, so
      // the error listener can read its status code and data.
      deliverError(new VolleyError(r));
    }
  }
}
