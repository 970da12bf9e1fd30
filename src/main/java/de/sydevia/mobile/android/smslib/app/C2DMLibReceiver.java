/*
 * Receives C2DM registration, unregistration, message and error callbacks from its base class and
 * rebroadcasts them as app-specific intents guarded by the broadcast permission. initConstants
 * builds every action name from the intent action base. The constructor calls it, so the static
 * names are null until a receiver is constructed or initConstants is called directly. Messages
 * with either of two known collapse keys are forwarded as ordered broadcasts carrying all push
 * extras.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

public abstract class C2DMLibReceiver extends C2DMBaseReceiver {

    // Strings for Broadcast-Actions
    public static String ACTION_BROADCAST_C2DM_REGISTERED;
    /**
     * Not final: each action is the intent action base followed by a fixed suffix, filled in by
     * initConstants.
     */
    public static String ACTION_BROADCAST_C2DM_UNREGISTERED;
    public static String ACTION_BROADCAST_C2DM_ERROR;
    public static String ACTION_BROADCAST_C2DM_UNFETCHED_MESSAGES;
    public static String ACTION_BROADCAST_C2DM_NEW_MESSAGESTATES;

    // Strings for extras
    public static String EXTRA_ERROR_ID;

    public C2DMLibReceiver() {
	// The sender id goes to the base class before the action names exist.
	super(ApplicationConstants.getInstance().getC2DMSenderId());

	// Runs on every construction and writes the same values each time.
	initConstants();
    }

    public static void initConstants() {
	ApplicationConstants appConst = ApplicationConstants.getInstance();

	ACTION_BROADCAST_C2DM_REGISTERED = appConst.getIntentActionBase() + "C2DM_REGISTERED";
	ACTION_BROADCAST_C2DM_UNREGISTERED = appConst.getIntentActionBase() + "C2DM_UNREGISTERED";
	ACTION_BROADCAST_C2DM_ERROR = appConst.getIntentActionBase() + "C2DM_ERROR";
	ACTION_BROADCAST_C2DM_UNFETCHED_MESSAGES = appConst.getIntentActionBase() + "FreeMessage.newMessages";
	ACTION_BROADCAST_C2DM_NEW_MESSAGESTATES = appConst.getIntentActionBase() + "FreeMessage.deliveredMessages";

	EXTRA_ERROR_ID = appConst.getIntentExtraBase() + "ERROR_ID";
    }

    private static final String TAG = "1u1 C2DMLibReceiver";

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
	// The base class handles the registration id before listeners are told.
	super.onRegistered(context, registrationId);

	Log.i(TAG, "Registered!");

	Intent i = new Intent(ACTION_BROADCAST_C2DM_REGISTERED);
	// Only receivers holding the broadcast permission get this intent.
	context.sendBroadcast(i, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
    }

    @Override
    public void onUnregistered(Context context) {
	super.onUnregistered(context);

	Log.i(TAG, "Unregistered");

	Intent i = new Intent(ACTION_BROADCAST_C2DM_UNREGISTERED);
	context.sendBroadcast(i, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
	Log.i(TAG, "Got PushMessage");

	Bundle extras = intent.getExtras();
	Intent i = null;

	String collapseKey = extras.getString("collapse_key");
	// TextUtils.isEmpty covers both a missing and an empty key; unknown keys are dropped silently.
	if (!TextUtils.isEmpty(collapseKey)) {

	    if (collapseKey.equals("FreeMessage.newMessages")) {
		// new messages available
		Log.i(TAG, "New messages available");

		i = new Intent(ACTION_BROADCAST_C2DM_UNFETCHED_MESSAGES);
		// All push extras are copied, including collapse_key, which C2DMLibNotifier checks.
		i.putExtras(extras);
		// Ordered delivery runs receivers one at a time by priority, and any of them may abort it.
		context.sendOrderedBroadcast(i, ApplicationConstants.getInstance().getPermission(
			ApplicationPermission.BROADCAST));
	    }
	    else if (collapseKey.equals("FreeMessage.deliveredMessages")) {
		// New message states changed
		Log.i(TAG, "New message states available");

		i = new Intent(ACTION_BROADCAST_C2DM_NEW_MESSAGESTATES);
		i.putExtras(extras);
		context.sendOrderedBroadcast(i, ApplicationConstants.getInstance().getPermission(
			ApplicationPermission.BROADCAST));
	    }
	}
    }

    @Override
    public void onError(Context context, String errorId) {
	Log.i(TAG, "Error ocoured (" + errorId + ")");

	Intent i = new Intent(ACTION_BROADCAST_C2DM_ERROR);
	// The raw error id from the base class travels under EXTRA_ERROR_ID.
	i.putExtra(EXTRA_ERROR_ID, errorId);
	context.sendBroadcast(i, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
    }
}
