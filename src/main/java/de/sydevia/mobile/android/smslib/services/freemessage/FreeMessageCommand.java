/*
 * Names the four service commands; each one's string form is the app's action prefix followed by
 * "FreeMessageService." and the constant name, and fromActionName turns such an action string back
 * into its command.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

/**
 * Represents all currently supported actions that apply to a {@link FreeMessageService}.
 * 
 */
public enum FreeMessageCommand implements ServiceFault {
	
	FETCH_MESSAGE("FreeMessageService." + "FETCH_MESSAGE"),
	CONFIRM_MESSAGE_RETRIEVAL("FreeMessageService." + "CONFIRM_MESSAGE_RETRIEVAL"),
	CREATE_MESSAGE("FreeMessageService." + "CREATE_MESSAGE"),
	FETCH_NEW_MESSAGES("FreeMessageService." + "FETCH_NEW_MESSAGES");
	
	private String desc;
	
	FreeMessageCommand(String description) {
		desc = description;
	}
	
	/**
	 * Compares against toString(), so a match needs the current prefix; an unknown or null name
	 * returns null.
	 */
	public static FreeMessageCommand fromActionName(String fullName) {
		for (FreeMessageCommand type : values()) {
			if (type.toString().equals(fullName)) {
				return type;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		// Reads the prefix on each call, so a changed prefix changes the string at once.
		return AppConstants.getInstance().getActionPrefix() + desc;
	}
}
