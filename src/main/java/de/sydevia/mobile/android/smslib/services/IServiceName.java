/*
 * Empty marker interface: implementers gain only the type, no methods.
 */
package de.sydevia.mobile.android.smslib.services;

public interface IServiceName {
}
