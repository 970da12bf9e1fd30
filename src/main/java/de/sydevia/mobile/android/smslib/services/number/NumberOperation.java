package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

/** Common interface for number verification operations. */
public interface NumberOperation extends ServiceFault {

}
