package com.telvator.bfglib.bfgnetworking;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The SDK's one Volley request queue. Every request is first offered to MockVolley, which answers
 * it from the mock control list when an entry matches; only the others go to the network.
 */
public class bfgVolley {
  private static final String TAG = bfgVolley.class.getSimpleName();
  private static bfgVolley sInstance = null;

  private final RequestQueue mRequestQueue;

  private bfgVolley(@NonNull Context context) {
    // The application context, so the queue does not keep an activity alive.
    mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
  }

  /**
   * Creates the queue on the first call; later calls keep the existing one.
   */
  public static synchronized void initialize(@NonNull Context context) {
    if (sInstance == null) {
      sInstance = new bfgVolley(context);
      bfgLog.debug(TAG, "STARTUP: request queue created");
    }
  }

  /**
   * The context is used only when the queue does not exist yet.
   */
  @NonNull
  public static synchronized bfgVolley getInstance(@NonNull Context context) {
    initialize(context);
    return sInstance;
  }

  /**
   * Waits for MockVolley.initialize, which runs at startup right after initialize.
   */
  public <T> void addToRequestQueue(@NonNull Request<T> request) {
    if (!MockVolley.getInstance().responseShouldBeMocked(request)) {
      mRequestQueue.add(request);
    }
  }
}
