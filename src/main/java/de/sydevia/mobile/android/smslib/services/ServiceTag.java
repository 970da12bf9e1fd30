/*
 * Empty interface with no members; implementing it adds no methods or behaviour.
 */
package de.sydevia.mobile.android.smslib.services;

public interface ServiceTag {

}
