/*
 * Stand-in for the push client's registration calls (Google Cloud Messaging library), written
 * from the app's callers. There is no push service here: registering hands out an id of this
 * device at once and delivers it to the app's push service (<package>.GCMIntentService) as the
 * REGISTRATION intent; the host's PushBridge delivers the web service stand-in's pushes for it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String PREFERENCES = "push_client";

	private GCMRegistrar() {
	}

	/** Registers for every sender (not checked); the id reaches GCMBaseIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		String id = getRegistrationId(context);
		if (id.length() == 0) {
			id = "push-" + UUID.randomUUID();
			preferences(context).edit().putString(EXTRA_REGISTRATION_ID, id).commit();
		}
		context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	/** Drops this device's id; GCMBaseIntentService.onUnregistered gets the old one. */
	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		preferences(context).edit().remove(EXTRA_REGISTRATION_ID).commit();
		context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
	}

	/** The current id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(EXTRA_REGISTRATION_ID, "");
	}

	/** An intent for the app's push service, named by the library's convention. */
	private static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
