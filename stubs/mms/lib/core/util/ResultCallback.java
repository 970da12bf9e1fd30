/*
 * Stand-in for the MMS library's ResultCallback (mms.lib.core.util.ResultCallback), written for
 * this project from its callers; not the library's code.
 */
package mms.lib.core.util;

/**
 * Receives the result of an asynchronous load on the main thread: the result, or null and the
 * error that ended the load.
 */
public interface ResultCallback<T> {

	void onResult(T result, Throwable error);
}
