/*
 * Converts HttpClient cookies to JSON object strings and back. The reverse conversion reads JSON
 * first and, when the string is not JSON, falls back to semicolon-separated key=value text that
 * carries only name, value and path.
 */
package de.sydevia.mobile.android.smslib.services;

import android.text.TextUtils;

import android.util.Log;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceUtil {
  
  private static final String TAG = "ServiceUtil";
  
  /**
   * These key names are shared by the writer, the JSON reader and the key=value fallback.
   */
  private static final String COOKIE_NAME = "name";
  private static final String COOKIE_VALUE = "value";
  private static final String COOKIE_PATH = "path";
  private static final String COOKIE_DOMAIN = "domain";
  private static final String COOKIE_EXPIRE = "expire";
  private static final String COOKIE_IS_SECURE = "isSecure";

  /**
   * Convert cookie in a json object string.
   * 
   * @param cookie
   *          the given cookie
   * @return Json object string
   */
  public static String convertCookie(Cookie cookie) {
    final JSONObject json = new JSONObject();
    try {
      json.put(COOKIE_NAME, cookie.getName());
      json.put(COOKIE_VALUE, cookie.getValue());
      json.put(COOKIE_PATH, cookie.getPath());
      json.put(COOKIE_DOMAIN, cookie.getDomain());
      // The secure flag is stored as a boolean, and the expiry date only when one is set, as
      // milliseconds since the epoch.
      json.put(COOKIE_IS_SECURE, cookie.isSecure());

      final Date expire = cookie.getExpiryDate();
      if (expire != null) {
        json.put(COOKIE_EXPIRE, expire.getTime());
      }
    } catch (JSONException e) {
      // The object filled so far is still returned, so a failure can yield a partial JSON string.
      Log.w(TAG, e);
    }
    return json.toString();
  }

  /**
   * Convert the json object string to a cookie.
   * 
   * @param cookieString
   *          the json object string
   * @return cookie object
   */
  public static Cookie convertCookie(String cookieString) {
    BasicClientCookie basicClientCookie;

    try {
      final JSONObject cookie = new JSONObject(cookieString);
      // optString yields an empty string for a missing key, so a missing name or value becomes "".
      final String name = cookie.optString(COOKIE_NAME);
      final String value = cookie.optString(COOKIE_VALUE);
      basicClientCookie = new BasicClientCookie(name, value);
      final String path = cookie.optString(COOKIE_PATH);
      basicClientCookie.setPath(path);
  
      final String domain = cookie.optString(COOKIE_DOMAIN);
      // An empty domain leaves the cookie's domain unset.
      if (!TextUtils.isEmpty(domain)) {
        basicClientCookie.setDomain(domain);
      }
  
      final boolean isSecure = cookie.optBoolean(COOKIE_IS_SECURE, false);
      if (isSecure) {
        basicClientCookie.setSecure(true);
      }
  
      // optLong yields 0 for a missing key, and only a positive value sets an expiry date.
      final long expire = cookie.optLong(COOKIE_EXPIRE);
      if (expire > 0L) {
        basicClientCookie.setExpiryDate(new Date(expire));
      }
    } catch (JSONException e) {
      // not JSON: parse "key=value" pairs separated by ';'
      final String splitCookie[] = TextUtils.split(cookieString, ";");
      String name = "";
      String value = "";
      String path = "";
      
      for(String split : splitCookie) {
        // A pair is split at the first '=' only, so "value=a=b" gives the value "a=b"; keys must
        // match exactly, with no surrounding spaces.
        final String splitCookie2[] = split.split("=", 2);
        if (splitCookie2[0].equals(COOKIE_NAME)) {
          name = splitCookie2[1];
        } else if (splitCookie2[0].equals(COOKIE_VALUE)) {
          value = splitCookie2[1];
        } else if (splitCookie2[0].equals(COOKIE_PATH)) {
          path = splitCookie2[1];
        }
      }
      basicClientCookie = new BasicClientCookie(name, value);
      basicClientCookie.setPath(path);
    }    
    return basicClientCookie;
  }

  /**
   * The private constructor keeps this holder of static methods from being instantiated.
   */
  private ServiceUtil() {
  }
}
