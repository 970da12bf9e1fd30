/*
 * Names the two update-service actions. Their string form carries the app's action prefix, and
 * fromString matches against that prefixed form.
 */
package de.sydevia.mobile.android.smslib.services.update;

import app.sms.ui.AppConstants;
import de.sydevia.mobile.android.smslib.services.ServiceFault;

public enum UpdateAction implements ServiceFault {	
	PULL("ApplicationUpdateService.PULL"),
	PUSH("ApplicationUpdateService.PUSH")
	;
	
	private String value;
	
	UpdateAction( final String value ) {
		this.value = value;
	}

	/**
	 * Returns null when nothing matches, including a string without the prefix.
	 */
	public static UpdateAction fromString( String actionString ) {
		for ( UpdateAction updateAction : values() ) {
			if ( updateAction.toString().equals( actionString ) ) {
				return updateAction;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return AppConstants.getInstance().getActionPrefix() + this.value;
	}
}
