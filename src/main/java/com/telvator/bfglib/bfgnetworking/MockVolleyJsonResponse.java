package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * The canned response of a mock control entry: HTTP status, body text and headers.
 */
public class MockVolleyJsonResponse {
  public int status;
  public String data;
  public Map<String, String> headers;

  /**
   * Never null: Volley reads the charset from the headers when it parses the body.
   */
  @NonNull
  public Map<String, String> getHeaders() {
    return (headers != null) ? headers : new HashMap<String, String>();
  }
}
