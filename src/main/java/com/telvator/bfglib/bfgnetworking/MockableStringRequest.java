/*
 * A Volley StringRequest that accepts a fabricated NetworkResponse and passes it to the listener
 * as text, or to the error listener for a non-2xx code.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse {

  public MockableStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
  }

  public MockableStringRequest(String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
    this(Request.Method.GET, url, listener, errorListener);
  }

  /**
   * Delivers a mocked network response as a result or as an error.
   */
  @Override
  public void mockResponse(@NonNull NetworkResponse r) {

    if (r.statusCode >= 200 && r.statusCode < 300) {
      // StringRequest's parser decodes the bytes without reporting a parse error, so unlike the
      // JSON variants there is no isSuccess check, and any 2xx body, even an empty one, reaches
      // the listener as a string.
      Response<String> response = parseNetworkResponse(r);
      deliverResponse(response.result);
    }
    else {
      deliverError(new VolleyError(r));
    }
  }
}
