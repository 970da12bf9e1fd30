package de.sydevia.mobile.android.smslib.services;

/**
 * The callbacks of the free message (un)registration under the names the screens implement.
 */
public final class ConnectionState {

	public interface ResultCallback extends de.sydevia.mobile.android.smslib.services.freemessage2.ResultCallback {
	}

	public interface ResultListener extends de.sydevia.mobile.android.smslib.services.freemessage2.ResultListener {
	}

	private ConnectionState() {
	}
}
