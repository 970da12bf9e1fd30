package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

/**
 * A {@link BaseRequest} with {@link FreeMessageCommand} and
 * {@link FreemessageServiceResponse}.
 * 
 */
public abstract class FreeMessageAction extends BaseRequest<FreeMessageCommand, FreemessageServiceResponse> {
	
	/**
	 * @param service
	 *            The {@link AbstractService} instance the operation is bound to
	 */
	public FreeMessageAction(AbstractService service) {
		// This only stores the service binding. The command and response types are fixed by the
		// class's generic parameters.
		super(service);
	}
}
