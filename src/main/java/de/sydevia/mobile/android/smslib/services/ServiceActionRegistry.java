package de.sydevia.mobile.android.smslib.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.sms.ui.AppConstants;
import app.sms.ui.SmsApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Registry mapping intent actions to the service classes handling them.
 */
public abstract class ServiceActionRegistry {

	private static final String TAG = "H";
	
	/**
	 * serviceClasses holds each class once. actionToIndex maps each action to a position in that
	 * list.
	 */
	private ArrayList<Class<? extends Service>> serviceClasses = new ArrayList<Class<? extends Service>>();
	private HashMap<String, Integer> actionToIndex = new HashMap<String, Integer>();

	protected ServiceActionRegistry() {
	}

	/**
	 * Makes an implicit intent explicit with the class registered for its action. It returns false
	 * and leaves the intent unchanged when the action is null or unregistered.
	 */
	public static boolean resolveIntentClass(Context context, Intent intent) {
		if (intent.getAction() != null) {
			Class<? extends Service> cls = SmsApplication.getInstance().createServiceHandler().getServiceClass(intent.getAction());
			if (cls != null) {
				intent.setClass(context, cls);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given intent is an implicit intent of this application, identified by its action.
	 * @param intent is intent to check my application intent or not
	 * @return <code>true</code> if is my application intent and <code>false</code> no
	 */
	public static boolean isAppIntent(Intent intent) {
		// An intent with an explicit component is never treated as an app intent.
		if (intent != null && intent.getAction() != null && intent.getComponent() == null) {
			// actions of the android platform
			if (intent.getAction().startsWith("android")) {
				return false;
			}
			// all app specific intents start with a prefix
			if (intent.getAction().startsWith(AppConstants.getInstance().getAppPrefix())) {
				return true;
			}
			if (SmsApplication.getInstance().createServiceHandler().isActionRegistered(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the service class registered for the action
	 * @param action is action sent by intent
	 * @return class handling the action, or null if the action is not registered
	 */
	final public Class<? extends Service> getServiceClass(String action) {
		Integer index = actionToIndex.get(action);
		if (index != null) {
			return serviceClasses.get(index);
		}
		Log.w(TAG, "action is not registered: " + action);
		return null;
	}

	/**
	 * register the class of service for the given actions, so one class can manage multiple actions
	 * @param clazz handling the actions
	 * @param hasArgs actions handled by clazz
	 */
	protected void registerService(Class<? extends Service> clazz, String... hasArgs) {
		// An already known class keeps its index. Registering an action again points it at the new
		// class.
		int index = serviceClasses.indexOf(clazz);
		if (index < 0) {
			index = serviceClasses.size();
			serviceClasses.add(index, clazz);
		}
		for (String arg : hasArgs) {
			actionToIndex.put(arg, index);
		}
	}

	/**
	 * check if action is registered
	 * @param action of class to check is registered
	 * @return <code>true</code> if is and <code>false</code> no
	 */
	public final boolean isActionRegistered(String action) {
		Set<String> actions = actionToIndex.keySet();
		return actions.contains(action);
	}
}
