/*
 * Base type for registration-service actions, tying the generic service action to
 * RegistrationServiceAction types and RegistrationServiceResponse results, owned by an
 * AbstractService.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractRegistrationServiceAction extends AbstractServiceAction<RegistrationServiceAction, RegistrationServiceResponse>{

    public AbstractRegistrationServiceAction(AbstractService serviceOwner) {
        super(serviceOwner);
    }

}
