package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

/**
 * Base for all number verification requests. Each one produces a NumberResponse response typed by
 * its operation.
 */
public abstract class NumberRequest extends BaseRequest<NumberOperation, NumberResponse> {

    public NumberRequest(AbstractService service) {
        super(service);
    }
}
