/*
 * A Volley JsonArrayRequest that can also be handed a fabricated NetworkResponse and deliver it
 * through the same parse and listener path a network response takes.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class MockableJsonArrayRequest extends JsonArrayRequest implements MockVolley.MockResponse {

  public MockableJsonArrayRequest(String url, Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {
    super(url, listener, errorListener);
  }

  /**
   * Delivers a mocked network response as a result or as an error.
   */
  @Override
  public void mockResponse(@NonNull NetworkResponse r) {

    // Only 2xx codes are parsed; an entry with no status and no data reaches here from MockVolley
    // as 200 with an empty body, which the JSON array parse rejects, so it goes to the error
    // listener.
    if (r.statusCode >= 200 && r.statusCode < 300) {
      Response response = parseNetworkResponse(r);
      if (response.isSuccess()) {
        deliverResponse((JSONArray)response.result);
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
