package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * String request that sends a JSON body, e.g. a POST of an event. The response is the body as
 * text.
 */
public class bfgPostRequest extends MockableStringRequest {

  private final String mBody;

  public bfgPostRequest(int method, @NonNull String url, @Nullable String body, Response.Listener<String> listener,
                        Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
    mBody = body;
  }

  @Override
  public String getBodyContentType() {
    return "application/json; charset=utf-8";
  }

  @Override
  public byte[] getBody() {
    return (mBody != null) ? mBody.getBytes(StandardCharsets.UTF_8) : null;
  }
}
