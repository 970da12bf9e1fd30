/*
 * Names the three blacklist actions and maps each one to an intent action string made of the
 * application's intent action base plus a fixed suffix.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum BlacklistServiceAction implements IServiceAction {
	ADD_ENTRY("BlacklistService.ADD_ENTRY"), REMOVE_ENTRY("BlacklistService.REMOVE_ENTRY"), FETCH_LIST("BlacklistService.FETCH_LIST");

	private String action;

	BlacklistServiceAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return ApplicationConstants.getInstance().getIntentActionBase() + action;
	}

    @Override
    public IServiceAction fromString(String serviceAction) {
        return BlacklistServiceAction.create(serviceAction);
    }

    /**
     * Matches against the full prefixed string from toString, not the bare suffix; an unknown or
     * null input returns null.
     */
    public static BlacklistServiceAction create(String enumString) {
        for (BlacklistServiceAction a : BlacklistServiceAction.values()) {
            if (a.toString().equals(enumString))
                return a;
        }

        return null;
    }
}
