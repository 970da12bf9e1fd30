package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * Marker interface for Number Verification Service Actions
 */
public interface INumberServiceAction extends IServiceAction {

}
