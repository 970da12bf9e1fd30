/*
 * A deferred action whose execute may throw any checked exception.
 */
package de.sydevia.mobile.android.smslib.util;

public interface MethodInvocation {

    void execute() throws Exception;
}
