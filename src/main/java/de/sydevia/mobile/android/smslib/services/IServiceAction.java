/*
 * Action type built through fromString that also counts as a ServiceFault.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.Serializable;

public interface IServiceAction extends ServiceFault {

    /**
     * Convenience method
     */
    public IServiceAction fromString(String sorsc);

    public String toString();

}
