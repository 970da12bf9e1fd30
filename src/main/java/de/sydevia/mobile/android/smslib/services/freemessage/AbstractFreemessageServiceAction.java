package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

/**
 * Abstract class to encapsulate generic behavior for actions within the freemessage service.
 * Derived from {@link AbstractServiceAction}
 * 
 */
public abstract class AbstractFreemessageServiceAction extends AbstractServiceAction<FreeMessageServiceAction,FreemessageServiceResponse> {

	/** Constructor */
	public AbstractFreemessageServiceAction(AbstractService serviceOwner) {
		// The type parameters tie every freemessage action to a FreeMessageServiceAction type and
		// a FreemessageServiceResponse result.
		super(serviceOwner);
	}
}
