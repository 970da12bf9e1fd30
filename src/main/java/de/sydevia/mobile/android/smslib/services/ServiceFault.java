/*
 * Serializable fault type whose toString text ServiceErrorException parses into an exception
 * action.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.Serializable;

public interface ServiceFault extends Serializable {
    @Override
    String toString();
}
