/*
 * Generic base for mockable JSON requests whose subclasses supply parseNetworkResponse;
 * mockResponse runs that parser on a fabricated response and delivers the result or the error.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

public abstract class MockableJsonRequest<T> extends JsonRequest<T> implements MockVolley.MockResponse {

  public MockableJsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
    super(method, url, requestBody, listener, errorListener);
  }

  /**
   * Delivers a mocked network response as a result or as an error.
   */
  @Override
  public void mockResponse(@NonNull NetworkResponse r) {

    if (r.statusCode >= 200 && r.statusCode < 300) {
      Response response = parseNetworkResponse(r);
      if (response.isSuccess()) {
        // The cast to T is unchecked: the result is whatever the subclass's parser returned for
        // this request.
        deliverResponse((T)response.result);
      }
      else {
        deliverError(response.error);
      }
    }
    else {
      deliverError(new VolleyError(r));
    }
  }
}
