/*
 * Stands for the push network between the web service and this phone: turns a push of the web
 * service stand-in (stubs.server.ServiceStandIn.Push) into the RECEIVE intent the push client
 * hands the app's push service (<package>.GCMIntentService), for this device's registration only.
 */
package stubs.host;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

import stubs.server.ServiceStandIn.Push;

public final class PushBridge {

	private PushBridge() {
	}

	/** The intent for the app's push service: the push data as string extras (collapse_key, counts, ...). */
	public static Intent intentFor(Context context, Push push) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClassName(context, context.getPackageName() + ".GCMIntentService");
		for (Map.Entry<String, String> e : push.data().entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		return intent;
	}

	/** Starts the push service with the push if it is for this device's registration id; else false. */
	public static boolean deliver(Context context, Push push) {
		String id = GCMRegistrar.getRegistrationId(context);
		if (id.length() == 0 || !id.equals(push.deviceToken())) {
			return false;
		}
		context.startService(intentFor(context, push));
		return true;
	}
}
