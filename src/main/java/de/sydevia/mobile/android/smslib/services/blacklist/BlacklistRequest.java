/*
 * Fixes BaseRequest's generic types so that every blacklist request uses BlacklistAction and
 * yields a BlacklistServiceResponse.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

/**
 * Base class for requests of the BlacklistService. 
 */
public abstract class BlacklistRequest
        extends
        BaseRequest<BlacklistAction, BlacklistServiceResponse> {

    public BlacklistRequest(AbstractService service) {
        super(service);
    }

}
