/*
 * Collects HTTP header names, media types and cookie names used for requests, shared as string
 * constants.
 */
package de.sydevia.mobile.android.smslib.util;

public class HeaderConstants {
	public static final String X_UI_CALLERIP = "X-UI-CallerIP";
	public static final String X_UI_APP = "X-UI-APP";
	public static final String X_UI_CALLER_IP = "X-UI-CALLER-IP";
	public static final String X_UI_IDENTIFIER = "X-UI-IDENTIFIER";
	public static final String X_UI_ENHANCED_STATUS = "X-UI-Enhanced-Status";
	
	public static final String AUTHORIZATION = "Authorization";
	
	public static final String ACCEPT = "Accept";
	public static final String APPLICATION_XML = "application/xml";
	public static final String APPLICATION_JSON = "application/json";
	public static final String LOCATION = "Location";
	
	public static final String JSESSIONID = "JSESSIONID";
	public static final String COOKIE = "Cookie";
	public static final String APPLICATION_URLENCODED = "application/x-www-form-urlencoded";
	
	/**
	 * Not final, unlike the others, so its value can be assigned at runtime and read wherever this
	 * class is used.
	 */
	public static String X_UI_APP_VAL = "";	
	
	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	/**
	 * Value for the Accept-Encoding header that requests compressed responses.
	 */
	public static final String ENCODING_GZIP = "gzip";
}
