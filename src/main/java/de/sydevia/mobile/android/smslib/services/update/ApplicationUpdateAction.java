/*
 * Names the two update service actions. toString puts the application's intent action base in
 * front of each suffix, so the action string differs from app to app. create maps such a full
 * string back to its constant.
 */
package de.sydevia.mobile.android.smslib.services.update;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum ApplicationUpdateAction implements IServiceAction {

	PULL("ApplicationUpdateService.PULL"),
	PUSH("ApplicationUpdateService.PUSH");

	private String action;

	private ApplicationUpdateAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		final String intentActionBase = ApplicationConstants.getInstance().getIntentActionBase();
		return intentActionBase + action;
	}

	@Override
	public ApplicationUpdateAction fromString(String action) {
		return create(action);
	}

	public static ApplicationUpdateAction create(String action) {
		ApplicationUpdateAction[] actions = ApplicationUpdateAction.values();

		// The comparison is against the prefixed toString form, so a bare suffix such as the
		// constructor argument finds no match and returns null, and so does a null argument.
		for (ApplicationUpdateAction a : actions) {
			if (a.toString().equals(action)) {
				return a;
			}
		}

		return null;
	}
}
