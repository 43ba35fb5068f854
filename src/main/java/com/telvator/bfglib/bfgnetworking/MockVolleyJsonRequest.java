/*
 * Holds one mock entry's request filter: a method name and regular expressions for the url and the
 * body. matchesUrl and matchesBody compile their pattern on first call, wrapped in ".*" on both
 * sides, and cache it in a private field, so a pattern matches wherever it occurs in the text.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MockVolleyJsonRequest {
  private static final String TAG = MockVolleyJsonRequest.class.getSimpleName();

  public String method;
  public String urlPattern;
  public String bodyPattern;

  private Pattern mUrlPattern = null;
  private Pattern mBodyPattern = null;

  public boolean matchesUrl(@NonNull String url) {
    boolean doesMatch = false;

    if (urlPattern != null && url != null) {
      if (mUrlPattern == null && urlPattern != null) {
        mUrlPattern = Pattern.compile(".*" + urlPattern + ".*");
      }
      if (mUrlPattern != null) {
        Matcher urlMatch = mUrlPattern.matcher(url);
        doesMatch = urlMatch.matches();
      }
    }
    return doesMatch;
  }

  public boolean matchesBody(@NonNull String body) {
    boolean doesMatch = false;
    if (bodyPattern != null && body.length() > 0) {
      if (mBodyPattern == null && bodyPattern != null) {
        mBodyPattern = Pattern.compile(".*" + bodyPattern + ".*");
      }
      if (mBodyPattern != null) {
        Matcher bodyMatch = mBodyPattern.matcher(body);
        doesMatch = bodyMatch.matches();
      }
    }
    return doesMatch;
  }
}
