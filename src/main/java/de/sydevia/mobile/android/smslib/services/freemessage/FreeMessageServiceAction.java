/*
 * Lists the four free-message actions; toString renders each one as the application's intent
 * action base followed by its own suffix, and the parse methods turn such strings back into
 * constants.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum FreeMessageServiceAction implements IServiceAction {
	FETCH_MESSAGE("FreeMessageService.FETCH_MESSAGE"), CONFIRM_MESSAGE_RETRIEVAL(
			"FreeMessageService.CONFIRM_MESSAGE_RETRIEVAL"), CREATE_MESSAGE(
			"FreeMessageService.CREATE_MESSAGE"), FETCH_NEW_MESSAGES(
			"FreeMessageService.FETCH_NEW_MESSAGES");

	private String action;

	FreeMessageServiceAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return ApplicationConstants.getInstance().getIntentActionBase() + action;
	}

    /**
     * Delegates to the static create, so any constant can parse strings for the whole set; a
     * string without the intent action base prefix, or null, yields null.
     */
    @Override
    public IServiceAction fromString(String serviceAction) {
        return FreeMessageServiceAction.create(serviceAction);
    }

    public static FreeMessageServiceAction create(String enumString) {
        for (FreeMessageServiceAction a : FreeMessageServiceAction.values()) {
            if (a.toString().equals(enumString))
                return a;
        }

        return null;
    }
}
