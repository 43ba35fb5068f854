package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that can answer Volley requests with canned responses from the mock control list
 * instead of the network. While the list is null, every request goes to the network.
 */
public class MockVolley {

  /**
   * Implemented by requests that can accept a mocked response. mockResponse casts the request to
   * this type.
   */
  public interface MockResponse {
    void mockResponse(@NonNull NetworkResponse r);
  }

  private static final String TAG = MockVolley.class.getSimpleName();
  private static MockVolley sInstance = new MockVolley();
  private static Gateway sGateway = new Gateway(TAG);

  private MockVolleyJson[] mMockControlList = null;
  private HashMap<Integer, String> mMethodIntToString = new HashMap<>();

  private MockVolley() {
    initMethodIntToString();
  }

  /**
   * Opens the gateway that getInstance waits on, so this must run before getInstance can return.
   */
  public static void initialize() {
    sInstance.loadMockControlList(bfgSettings.getString(bfgSettings.BFG_SETTING_MOCK_VOLLEY_PATH, null));
    sGateway.open();
  }

  /**
   * Reads the mock control list from the file at path: a JSON array of entries
   * {"request": {"method", "urlPattern", "bodyPattern"}, "response": {"status", "data", "headers"}}.
   * Without a path, or when the file cannot be read, the list stays null and nothing is mocked.
   */
  private void loadMockControlList(@Nullable String path) {
    if (TextUtils.isEmpty(path)) {
      return;
    }
    try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
      // Private fields are left out: they are the compiled patterns that the entries cache.
      mMockControlList = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PRIVATE).create()
              .fromJson(reader, MockVolleyJson[].class);
      bfgLog.d(TAG, String.format(Locale.US, "Loaded %d mocked responses from %s",
              mMockControlList != null ? mMockControlList.length : 0, path));
    }
    catch (IOException | JsonParseException e) {
      bfgLog.e(TAG, "Unable to load the mock control list from " + path, e);
    }
  }

  public static MockVolley getInstance() {
    sGateway.waitUntilOpen();
    return sInstance;
  }

  // Check if the response is supposed to be mocked, matching first by url and then, for a POST,
  // by body. If it is, the mocked response is delivered to the request.
  public <T> boolean responseShouldBeMocked(Request<T> request) {
    // If there's a mock control file, there's work to do. Else - skip with a return;
    if (mMockControlList != null) {
      // Check if the url matches any user's url request.
      String methodAsString = methodAsString(request);
      String url = request.getUrl();
      if (!TextUtils.isEmpty(url)) {
        for (MockVolleyJson item : mMockControlList) {
          // A null method in an entry matches any method. The first entry whose url pattern
          // matches wins. If that entry has no response, false is returned and no body match is
          // tried.
          if ((item.request.method == null || item.request.method.equalsIgnoreCase(methodAsString)) && item.request.matchesUrl(url)) {
            return mockResponse(request, item);
          }
        }
      }
      // If it's a POST, check against the body if the response was mocked.
      if (request.getMethod() == Request.Method.POST) {
        byte[] bodyBytes;
        try {
          // An auth failure counts as an empty body, so no body match is attempted.
          bodyBytes = request.getBody();
        } catch (AuthFailureError e) {
          bfgLog.debug(TAG, "AuthFailure getting body");
          bodyBytes = new byte[0];
        }
        if (bodyBytes != null && bodyBytes.length > 0) {
          // Decoded with the platform default charset.
          String body = new String(bodyBytes);

          for (MockVolleyJson item : mMockControlList) {
            if ((item.request.method == null || item.request.method.equalsIgnoreCase(methodAsString)) && item.request.matchesBody(body)) {
              return mockResponse(request, item);
            }
          }
        }
      }
    }
    return false;
  }


  private void initMethodIntToString() {
    mMethodIntToString.put(Request.Method.GET, "GET");
    mMethodIntToString.put(Request.Method.HEAD, "HEAD");
    mMethodIntToString.put(Request.Method.POST, "POST");
    mMethodIntToString.put(Request.Method.PUT, "PUT");
  }

  private <T> String methodAsString(Request<T> request) {
    String methodAsString = mMethodIntToString.get(request.getMethod());
    // Methods missing from the map compare as "UNKNOWN", so only entries with a null method can
    // match them.
    if (methodAsString == null) {
      methodAsString = "UNKNOWN";
    }
    return methodAsString;
  }

  // Mock the response for this request.
  private <T> boolean mockResponse(Request<T> request, MockVolleyJson item) {
    if (item.response != null) {
      int status;
      // A missing or non-positive status becomes 200, and a null body becomes empty.
      if (item.response.status > 0) {
        status = item.response.status;
      }
      else {
        status = HttpURLConnection.HTTP_OK;
      }
      Map<String, String> headers = item.response.getHeaders();
      String data = item.response.data != null ? item.response.data : "";
      // Creates a network response to be used to fabricate a mock.
      final NetworkResponse mockedNetworkResponse = new NetworkResponse(status, data.getBytes(), headers, false);
      // Delivery is posted to the UI thread, so true is returned before the listener runs. The
      // request must implement MockResponse, or the cast fails inside the runnable.
      bfgUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((MockResponse)request).mockResponse(mockedNetworkResponse);
          bfgLog.debug(TAG, String.format(Locale.US, "Response was mocked for %s: %s", methodAsString(request), request.getUrl()));
        }
      });

      return true;
    }
    return false;
  }
}
