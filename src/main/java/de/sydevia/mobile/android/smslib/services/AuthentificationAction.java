package de.sydevia.mobile.android.smslib.services;

/**
 * Enumeration for all authentication actions.
 * 
 */
public enum AuthentificationAction implements IServiceAction {
	REQUEST_LOGINTOKEN, REQUEST_SESSION_ID, REQUEST_DISCOVER;
	
	@Override
	public String toString() {
		return this.name();
	}
	
	/**
	 * Ignores the receiver and behaves exactly like create.
	 */
	@Override
	public IServiceAction fromString(String serviceAction) {
		return AuthentificationAction.create(serviceAction);
	}

	/**
	 * @param enumString the name of the enum to return
	 * @return {@link AuthentificationAction} enumeration which belongs to the given name.
	 */
	public static AuthentificationAction create(String enumString) {
		// Linear match on the name. Unknown or null input yields null, where valueOf would throw.
		for (AuthentificationAction action : AuthentificationAction.values()) {
			if (action.toString().equals(enumString)) {
				return action;
			}
		}

		return null;
	}
}
