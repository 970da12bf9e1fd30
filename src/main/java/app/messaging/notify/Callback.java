/*
 * Single-method callback that hands one result of type T to whoever registered it.
 */
package app.messaging.notify;

public interface Callback<T> {
	void onResult(T result);
}
