package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

/**
 * Base Class for Number Verification Service Actions
 */
public abstract class AbstractNVSAction extends AbstractServiceAction<INumberServiceAction, NumberVerificationServiceResponse> {

	/**
	 * Constructor for {@link AbstractNVSAction}
	 * 
	 * @param serviceOwner
	 *            The owner of the action
	 */
	public AbstractNVSAction(AbstractService serviceOwner) {
		// Only forwards the owner; subclasses supply getActionType and call, and every number
		// action returns a NumberVerificationServiceResponse.
		super(serviceOwner);
	}

}
