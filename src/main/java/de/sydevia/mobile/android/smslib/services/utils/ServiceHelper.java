/*
 * Answers connectivity questions from the active network info of a ConnectivityManager that is
 * looked up once and then cached for all callers.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ServiceHelper {
	private ServiceHelper() {
	}
	
	public static int TIMEOUT = 500;
	
	private static ConnectivityManager connectivityManager;
	private static NetworkInfo getNetworkInfo(Context context) {
		// The first non-null context fixes the manager and later contexts are ignored; before
		// that, a null context yields null, so isOnline() is false until some context has been
		// passed.
		if(connectivityManager == null) {
			if(context == null) {
				return null;
			}
			connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager.getActiveNetworkInfo();
	}
	
	public static boolean isOnline(Context context) {
		return isOnline(getNetworkInfo(context));
	}
	
	public static boolean isOnline(NetworkInfo netInfo) {
		return netInfo != null && netInfo.isConnected();
	}
	
	public static boolean isOnline() {
		return isOnline((Context)null);
	}

	public static boolean isReachable(Context context, String host) {
		NetworkInfo netInfo = getNetworkInfo(context);
		if (netInfo != null) {
			// there are connections 
			try {
				InetAddress address = InetAddress.getByName(host);
				// Only needs some active network info, connected or not; TIMEOUT is in
				// milliseconds, and any lookup or I/O failure gives false.
				return address.isReachable(TIMEOUT);
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}
		}
		return false;
	}
}
