/*
 * Supplies a single catch-all action, GENERIC_EXCEPTION, that records the text of whatever action
 * failed. create writes that text into the constant's public field and returns the constant, so
 * every holder sees the value from the latest create call. toString wraps the text back in
 * parentheses after the action base name, which create can parse again.
 */
package de.sydevia.mobile.android.smslib.services;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;

public enum ExceptionalServiceAction implements IServiceAction {
	GENERIC_EXCEPTION("?");

	public String originalAction;

	ExceptionalServiceAction(final String original) {
		this.originalAction = original;
	}

	public static ExceptionalServiceAction create(final String name) {
		ExceptionalServiceAction action = GENERIC_EXCEPTION;
		int posBraceOpen = name.indexOf("(");
		int posBraceClose = name.indexOf(")");
		if (posBraceOpen != -1 && posBraceClose != -1) {
			// Uses the first '(' and the first ')': for 'Base.ACTION(send)' this stores 'send',
			// and text without both brackets is stored whole.
			action.originalAction = name.substring(posBraceOpen + 1, posBraceClose);
		} else {
			action.originalAction = name;
		}

		return action;
	}

	public IServiceAction fromString(final String serviceAction) {
		return ExceptionalServiceAction.create(serviceAction);
	}

	private String getBaseName() {
		return ApplicationConstants.getInstance().getIntentActionBase() + this.getClass().getSimpleName() + "." + this.name();
	}

	public String toString() {
		return getBaseName() + "(" + this.originalAction + ")";
	}
}
