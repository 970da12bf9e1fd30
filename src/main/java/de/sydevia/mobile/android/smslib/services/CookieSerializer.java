/*
 * Converts Apache HttpClient cookies to a JSON string and back. cookieFromJson also accepts a
 * plain "name=...;value=...;path=..." string when the input is not valid JSON.
 */
package de.sydevia.mobile.android.smslib.services;

import android.text.TextUtils;

import app.messaging.notify.AppLogger;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialization of cookies to and from JSON.
 * 
 */
public final class CookieSerializer {

	/**
	 * A JSONException is logged, and the object holding the fields put so far is still returned.
	 */
	public static String cookieToJson(Cookie cookie) {

		JSONObject cookieObj = new JSONObject();
		try {
			cookieObj.put("name", cookie.getName());
			cookieObj.put("value", cookie.getValue());

			cookieObj.put("path", cookie.getPath());
			cookieObj.put("domain", cookie.getDomain());
			cookieObj.put("isSecure", cookie.isSecure());

			Date expiry = cookie.getExpiryDate();
			if (expiry != null) {
				cookieObj.put("expire", expiry.getTime());
			}

		}
		catch (JSONException e) {
			AppLogger.logInfoWithError("ServiceUtil", e);
		}

		return cookieObj.toString();
	}

	/**
	 * Missing keys read as empty strings, so the domain is set only when it is non-empty, and a
	 * missing or non-positive expire leaves the cookie without an expiry date.
	 */
	public static Cookie cookieFromJson(String json) {
		try {
			JSONObject jsonCookie = new JSONObject(json);

			String name = jsonCookie.optString("name");
			String value = jsonCookie.optString("value");
			BasicClientCookie cookie = new BasicClientCookie(name, value);

			cookie.setPath(jsonCookie.optString("path"));

			String domain = jsonCookie.optString("domain");
			if (!TextUtils.isEmpty(domain)) {
				cookie.setDomain(domain);
			}

			boolean isSecure = jsonCookie.optBoolean("isSecure", false);
			if (isSecure) {
				cookie.setSecure(true);
			}

			long expiry = jsonCookie.optLong("expire");
			if (expiry > 0) {
				cookie.setExpiryDate(new Date(expiry));
			}

			return cookie;

		}
		catch (JSONException e) {
			/*
			 * not JSON: parse the plain format
			 * "name=" + cookie.getName() + ";" + "value=" + cookie.getValue()
			 * + ";" + "path=" + cookie.getPath();
			 */
			String[] anCookie = TextUtils.split(json, ";");
			String name = "";
			String value = "";
			String path = "";
			for (String part : anCookie) {
				// The limit of 2 keeps any "=" inside the value: "name=a;value=b=c;path=/" yields
				// name a, value b=c, path /.
				String[] keyValue = part.split("=", 2);
				if (keyValue[0].equals("name")) {
					name = keyValue[1];
				}
				else if (keyValue[0].equals("value")) {
					value = keyValue[1];
				}
				else if (keyValue[0].equals("path")) {
					path = keyValue[1];
				}
			}

			BasicClientCookie cookie = new BasicClientCookie(name, value);

			cookie.setPath(path);

			return cookie;
		}
	}

}
