package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

/**
 * Abstract class to encapsulate generic behavior for actions within the Blacklist service.
 * Derived from {@link AbstractServiceAction}
 *
 */
public abstract class AbstractBlacklistServiceAction extends AbstractServiceAction<BlacklistServiceAction, BlacklistServiceResponse> {

	/** Constructor */
	public AbstractBlacklistServiceAction(AbstractService serviceOwner) {
		// The type parameters tie every blacklist action to a BlacklistServiceAction type and a
		// BlacklistServiceResponse result.
		super(serviceOwner);
	}
}
