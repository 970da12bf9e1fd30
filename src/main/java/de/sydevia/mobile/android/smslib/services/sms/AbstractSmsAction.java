/*
 * Fixes the generic service action base to SMSSendService2Action types and SMSSendServiceResponse
 * results, passing the owning service up unchanged.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractSmsAction extends AbstractServiceAction<SMSSendService2Action, SMSSendServiceResponse> {

	public AbstractSmsAction(AbstractService serviceOwner) {
		super(serviceOwner);
	}

}
