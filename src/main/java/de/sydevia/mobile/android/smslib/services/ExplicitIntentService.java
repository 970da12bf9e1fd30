package de.sydevia.mobile.android.smslib.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import app.messaging.notify.AppLogger;

/**
 * An IntentService that logs when it starts a service of the app without an explicit Intent.
 */
public abstract class ExplicitIntentService extends IntentService {
	
	private final static String TAG = "j";

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 *
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public ExplicitIntentService(String name) {
		super(name);
	}
	
	/**
	 * Resolve if the Intent is consisting of a ComponentName that
	 * points to this Service.
	 * @param intent
	 * @return True if the ComponentName is pointing to a Service the
	 * Intent was sent to.
	 */
	protected boolean isExplicit(Intent intent) {
		return ServiceActionRegistry.resolveIntentClass(this, intent);
	}
	
	/**
	 * Only logs when an app intent does not resolve to its service. The start still proceeds
	 * either way.
	 */
	@Override
	public ComponentName startService(Intent service) {
		
		if(ServiceActionRegistry.isAppIntent(service)) {
			if(!isExplicit(service)) {
				// Created only to carry a stack trace into the log. It is never thrown.
				Exception e = new IllegalStateException();
				AppLogger.logInfoWithError2(TAG, "Service start isn't explicit! "+service.toString(), e);
			}
		}
		
		return super.startService(service);
	}

}
