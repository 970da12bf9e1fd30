package de.sydevia.mobile.android.smslib.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import android.util.Log;

/**
 * This is a base class for IntentServices,
 * implements {@link #startService(Intent)} which will
 * {@link #onMakeServiceStartExplicit(Intent)} and logs a warning
 * if the service start could not be made explicit.
 */
public abstract class BaseIntentService extends IntentService {

	private static final String TAG = BaseIntentService.class.getSimpleName();

	public BaseIntentService(String name) {
		super(name);
	}

	@Override
	public ComponentName startService(Intent service) {
		// Only intents the router flags are checked. If one cannot be made explicit, the start
		// still goes ahead and only a warning is logged.
		if (ServiceImplRouter.shouldBeExplicitServiceStart(service)) {
			if (!this.onMakeServiceStartExplicit(service)) {
				// The exception is never thrown. It only puts a stack trace into the log.
				Log.w(TAG, "Service start isn't explicit! " + service.toString(), new IllegalStateException());
			}
		}
		return super.startService(service);
	}

	/**
	 * By default delegates to {@link ServiceImplRouter}.
	 * @param service the intent to make explicit
	 * @return <code>true</code> if the service start was made explicit
	 * @see ServiceImplRouter#makeServiceStartExplicit(android.content.Context, Intent)
	 */
	protected boolean onMakeServiceStartExplicit(Intent service) {
		return ServiceImplRouter.makeServiceStartExplicit(this, service);
	}
}
