package de.sydevia.mobile.android.smslib.services.freemessage2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {
	/**
	 * Cached by the first call that has a non-null context and reused afterwards for every
	 * context.
	 */
	private static ConnectivityManager connectivityManager;

	/**
	 * Checks if the device currently has a connected active network.
	 * 
	 * @return true if the active network is connected
	 */
	public static boolean isOnline() {
		// Returns false until an earlier call with a context has cached the ConnectivityManager.
		return isOnline(null);
	}

	/**
	 * Checks if the device currently has a connected active network.
	 * 
	 * @param context
	 *            the application's context, may be null if the
	 *            ConnectivityManager was already retrieved earlier
	 * @return true if the active network is connected
	 */
	public static boolean isOnline(Context context) {
		return isConnected(getNetworkInfo(context));
	}

	public static boolean isConnected(NetworkInfo networkInfo) {
		// A null NetworkInfo means there is no active network.
		return networkInfo != null && networkInfo.isConnected();
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		if (connectivityManager == null) {
			if (context == null) {
				return null;
			} else {
				connectivityManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
			}
		}
		return connectivityManager.getActiveNetworkInfo();
	}

}
