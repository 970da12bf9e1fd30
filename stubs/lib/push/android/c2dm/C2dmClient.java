/*
 * Stand-in for the push client's registration calls under the name the app's new registration
 * tasks use (SL.services.freemessage2): the same as com.google.android.gcm.GCMRegistrar.
 */
package lib.push.android.c2dm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public final class C2dmClient {

	private C2dmClient() {
	}

	public static void register(Context context, String... senderIds) {
		GCMRegistrar.register(context, senderIds);
	}

	public static void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
